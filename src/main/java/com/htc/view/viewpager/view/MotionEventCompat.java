package com.htc.view.viewpager.view;

import android.view.MotionEvent;

/**
 * Pointer coordinates of a MotionEvent by pointer index.
 */
public class MotionEventCompat {
    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
