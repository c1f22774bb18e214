package com.htc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Theme colours of the controls.
 */
public class HtcButtonUtil {

    /**
     * The overlay (accent) colour of the theme, as the attributes resolve it; 0 when there is none.
     */
    public static int getOverlayColor(Context context, AttributeSet attrs) {
        return getThemeColor(context, attrs, android.R.attr.colorAccent);
    }

    private static int getThemeColor(Context context, AttributeSet attrs, int attr) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
