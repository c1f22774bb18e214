package com.htc.widget;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of list items.
 */
public class HtcListItemUtil {
    private static final int LIST_ITEM_HEIGHT_DIP = 48;
    private static final int LIST_ITEM_HEIGHT_CAR_DIP = 64;

    /**
     * The height of a list item in the mode: 0 normal, 1 car mode.
     */
    public static int getDesiredListItemHeight(int mode) {
        int dip = mode == 1 ? LIST_ITEM_HEIGHT_CAR_DIP : LIST_ITEM_HEIGHT_DIP;
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The width kept for an action button (a check box, a radio button) at the end of a list item.
     */
    public static int getActionButtonWidth(Context context, int deviceMode, int mode) {
        return context.getResources().getDimensionPixelSize(com.htc.R.dimen.list_item_action_button_width);
    }
}
