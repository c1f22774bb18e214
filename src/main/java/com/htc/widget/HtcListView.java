package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The platform's ListView with the library's touch feedback: while the click animation is on, a
 * pressed item shrinks a little until it is released.
 */
public class HtcListView extends ListView {
    /** The animation of a pressed item. */
    public static final int ANIMATION_CLICK = 1;
    private static final float PRESSED_SCALE = 0.95f;

    private int mAnimations = ANIMATION_CLICK;
    private OnPullDownListener mOnPullDownListener;

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turns the given animation on or off.
     */
    public void enableAnimation(int animation, boolean enable) {
        mAnimations = enable ? mAnimations | animation : mAnimations & ~animation;
    }

    /** The listener that a pull-down refresh is reported to; null when the list has none. */
    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    public OnPullDownListener getOnPullDownListener() {
        return mOnPullDownListener;
    }

    @Override
    public void childDrawableStateChanged(View child) {
        super.childDrawableStateChanged(child);
        if ((mAnimations & ANIMATION_CLICK) != 0) {
            float scale = child.isPressed() ? PRESSED_SCALE : 1f;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
