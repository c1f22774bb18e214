package com.htc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Theme colours and drawables of the controls.
 */
public class HtcButtonUtil {
    /** Parts of a radio button, for getButtonDrawable. */
    public static final int PART_OUTER = 2;
    public static final int PART_REST = 8;

    /**
     * The category (primary) colour of the theme, as the attributes resolve it; 0 when there is
     * none.
     */
    public static int getCategoryColor(Context context, AttributeSet attrs) {
        return getThemeColor(context, attrs, android.R.attr.colorPrimary);
    }

    /**
     * A part of a radio button in the given mode (0, bright): its outer circle or its dot. Null
     * for any other part.
     */
    public static Drawable getButtonDrawable(Context context, AttributeSet attrs, int mode, int part) {
        switch (part) {
            case PART_OUTER:
                return context.getDrawable(com.htc.R.drawable.common_circle_outer);
            case PART_REST:
                return context.getDrawable(com.htc.R.drawable.common_radiobutton_rest);
            default:
                return null;
        }
    }

    /**
     * The overlay (accent) colour of the theme, as the attributes resolve it; 0 when there is none.
     */
    public static int getOverlayColor(Context context, AttributeSet attrs) {
        return getThemeColor(context, attrs, android.R.attr.colorAccent);
    }

    /**
     * Tints a button's content: the overlay colour while it is pressed (when content multiply is
     * on), the category colour while it has focus, and no tint otherwise.
     */
    static void tintContent(View button, Drawable content, boolean contentMultiply, int overlayColor,
            int categoryColor) {
        int tint = getContentTint(button, contentMultiply, overlayColor, categoryColor);
        if (tint != 0) {
            content.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        } else {
            content.clearColorFilter();
        }
    }

    /**
     * The tint that tintContent gives a button's content in its current state; 0 for none.
     */
    static int getContentTint(View button, boolean contentMultiply, int overlayColor, int categoryColor) {
        return button.isPressed() && contentMultiply ? overlayColor : button.isFocused() ? categoryColor : 0;
    }

    private static int getThemeColor(Context context, AttributeSet attrs, int attr) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
