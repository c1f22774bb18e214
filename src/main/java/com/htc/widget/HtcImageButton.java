package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/**
 * An ImageButton whose icon takes the overlay colour while it is pressed, when content multiply
 * is on, and the category colour while it has focus.
 */
public class HtcImageButton extends ImageButton {
    private int mOverlayColor;
    private int mCategoryColor;
    private final boolean mContentMultiply;

    /**
     * mode is the background mode (0, bright); contentMultiply turns the pressed tint on.
     */
    public HtcImageButton(Context context, int mode, boolean contentMultiply) {
        super(context);
        mOverlayColor = HtcButtonUtil.getOverlayColor(context, null);
        mCategoryColor = HtcButtonUtil.getCategoryColor(context, null);
        mContentMultiply = contentMultiply;
    }

    public void setCustomOverlayColor(int color) {
        mOverlayColor = color;
        refreshDrawableState();
    }

    public void setCustomCategoryColor(int color) {
        mCategoryColor = color;
        refreshDrawableState();
    }

    /** The icon, from a drawable resource. */
    public void setIconResource(int resId) {
        setImageResource(resId);
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable icon = getDrawable();
        if (icon != null) {
            HtcButtonUtil.tintContent(this, icon, mContentMultiply, mOverlayColor, mCategoryColor);
        }
    }
}
