package com.htc.widget;

import android.view.animation.Interpolator;

/**
 * Cubic ease-out: fast at first, slowing to the end. f(t) = 1 - (1 - t)^3.
 */
public class EaseOutCubic implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        final float u = 1.0f - t;
        return 1.0f - u * u * u;
    }
}
