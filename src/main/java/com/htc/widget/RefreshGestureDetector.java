package com.htc.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects the pull-to-refresh gesture: a touch dragged down by at least the trigger distance and
 * released there tells the listener that the pull is finished.
 */
public class RefreshGestureDetector {
    private static final int TRIGGER_DISTANCE_DIP = 80;

    private final OnPullDownListener mListener;
    private final float mTriggerDistance;
    private float mDownY;
    private boolean mTracking;

    public RefreshGestureDetector(Context context, OnPullDownListener listener) {
        mListener = listener;
        mTriggerDistance = TRIGGER_DISTANCE_DIP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns true when the event completed a pull.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mTracking = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking && event.getY() - mDownY >= mTriggerDistance) {
                    mTracking = false;
                    mListener.onPullDownFinish();
                    return true;
                }
                mTracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return false;
    }
}
