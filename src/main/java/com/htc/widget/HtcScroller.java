/*
 * Lets each call to startScroll choose the curve its scroll follows. The single interpolator
 * handed to the platform Scroller is a switch, and its delegate is set just before each scroll
 * starts. With no delegate, it computes the viscous-fluid curve itself, normalized to run from 0
 * to 1.
 */
package com.htc.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls may each take their own interpolator; the others use the platform's
 * viscous-fluid curve.
 */
public class HtcScroller extends Scroller {
    private final SwitchableInterpolator mInterpolator;

    public HtcScroller(Context context) {
        this(context, new SwitchableInterpolator());
    }

    /**
     * Private, so that one SwitchableInterpolator instance reaches both the superclass and the
     * field that startScroll later changes.
     */
    private HtcScroller(Context context, SwitchableInterpolator interpolator) {
        super(context, interpolator);
        mInterpolator = interpolator;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Plain scrolls pass null, which clears any curve left over from an earlier scroll.
        startScroll(startX, startY, dx, dy, duration, null);
    }

    /**
     * Scrolls along the given interpolator; null takes the default curve.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration, Interpolator interpolator) {
        // Set before the scroll starts, so the scroll's first interpolation already uses it; it
        // stays until the next startScroll.
        mInterpolator.mCurrent = interpolator;
        super.startScroll(startX, startY, dx, dy, duration);
    }

    private static class SwitchableInterpolator implements Interpolator {
        private static final float VISCOUS_FLUID_SCALE = 8.0f;
        private static final float VISCOUS_FLUID_NORMALIZE = 1.0f / viscousFluid(1.0f);
        private static final float VISCOUS_FLUID_OFFSET = 1.0f - VISCOUS_FLUID_NORMALIZE * viscousFluid(1.0f);
        Interpolator mCurrent;

        private static float viscousFluid(float x) {
            x *= VISCOUS_FLUID_SCALE;
            // Scaled input 1 is where the two pieces meet: both branches give 1/e there.
            if (x < 1.0f) {
                x -= (1.0f - (float) Math.exp(-x));
            } else {
                float start = 0.36787944117f; // 1/e
                x = 1.0f - (float) Math.exp(1.0f - x);
                x = start + x * (1.0f - start);
            }
            return x;
        }

        @Override
        public float getInterpolation(float input) {
            if (mCurrent != null) {
                return mCurrent.getInterpolation(input);
            }
            // Input 0 gives 0, so the offset is skipped and the start stays at exactly 0; at input
            // 1 the offset lifts the result to 1.
            final float interpolated = VISCOUS_FLUID_NORMALIZE * viscousFluid(input);
            return interpolated > 0 ? interpolated + VISCOUS_FLUID_OFFSET : interpolated;
        }
    }
}
