package com.htc.view.util;

import android.view.animation.Interpolator;

/**
 * A cubic Bezier easing curve from (0,0) to (1,1) with the control points (x1,y1) and (x2,y2).
 */
public class BezierSplineInterpolator implements Interpolator {
    private final float mX1;
    private final float mY1;
    private final float mX2;
    private final float mY2;

    public BezierSplineInterpolator(float x1, float y1, float x2, float y2) {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
    }

    private static float bezier(float u, float p1, float p2) {
        final float v = 1 - u;
        return 3 * v * v * u * p1 + 3 * v * u * u * p2 + u * u * u;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) {
            return 0;
        }
        if (input >= 1) {
            return 1;
        }
        // x(u) rises from 0 to 1, so the u with x(u) == input is found by bisection.
        float low = 0;
        float high = 1;
        float u = input;
        for (int i = 0; i < 24; i++) {
            u = (low + high) / 2;
            if (bezier(u, mX1, mX2) < input) {
                low = u;
            } else {
                high = u;
            }
        }
        return bezier(u, mY1, mY2);
    }
}
