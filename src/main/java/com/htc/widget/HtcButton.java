package com.htc.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.Button;

/**
 * A Button whose content (text and icons) takes the overlay colour while it is pressed, when
 * content multiply is on, and the category colour while it has focus.
 */
public class HtcButton extends Button {
    private int mOverlayColor;
    private int mCategoryColor;
    private boolean mContentMultiply;

    /**
     * mode is the background mode (0, bright); contentMultiply turns the pressed tint on.
     */
    public HtcButton(Context context, int mode, boolean contentMultiply) {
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

    public void setContentMultiplyOn(boolean on) {
        mContentMultiply = on;
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) {
                HtcButtonUtil.tintContent(this, d, mContentMultiply, mOverlayColor, mCategoryColor);
            }
        }
        // The label takes the same tint through its paint's colour filter, which onDraw keeps.
        int tint = HtcButtonUtil.getContentTint(this, mContentMultiply, mOverlayColor, mCategoryColor);
        getPaint().setColorFilter(tint != 0 ? new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP) : null);
        invalidate();
    }
}
