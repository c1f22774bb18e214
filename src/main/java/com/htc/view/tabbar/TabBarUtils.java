/*
 * Reads the tab strip's pixel sizes, colours and background drawables from the app resources
 * through static methods that each take the Context to read from. Nothing is cached, so every call
 * reads the resources again and picks up the current configuration. Each size that takes a boolean
 * reads a separate resource for true, and the overlay colour falls back to a resource colour when
 * HtcButtonUtil gives 0.
 */
package com.htc.view.tabbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.htc.R;
import com.htc.widget.HtcButtonUtil;

/**
 * Sizes, colours and backgrounds of the tab strip. Where a size depends on a boolean, it is car
 * mode, which takes larger sizes.
 */
public class TabBarUtils {

    /** What is known of the screen. */
    public static class ScreenInfo {
        /**
         * True for every orientation other than landscape, so square or undefined orientations
         * also count as portrait.
         */
        public boolean portrait;
    }

    public static ScreenInfo checkScreen(Context context) {
        ScreenInfo info = new ScreenInfo();
        info.portrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        return info;
    }

    public static class dimen {
        private static int size(Context context, int id) {
            // getDimensionPixelSize rounds the dimension to whole pixels, so results are ints that
            // can be used directly in layout params.
            return context.getResources().getDimensionPixelSize(id);
        }

        /** The height of the tab strip. */
        public static int height(Context context, boolean carMode) {
            return size(context, carMode ? R.dimen.tabbar_height_car : R.dimen.tabbar_height);
        }

        /** The height of the header above the tab strip. */
        public static int headerHeight(Context context, boolean carMode) {
            return size(context, carMode ? R.dimen.tabbar_header_height_car : R.dimen.tabbar_header_height);
        }

        public static int listItemHeight(Context context, boolean carMode) {
            return size(context, carMode ? R.dimen.list_item_height_car : R.dimen.list_item_height);
        }

        public static int screenHeight(Context context) {
            // This is the display's height in pixels from the resources' display metrics, not the
            // height of any view.
            return context.getResources().getDisplayMetrics().heightPixels;
        }

        public static int m1(Context context) {
            return size(context, R.dimen.margin_M1);
        }

        public static int m2(Context context) {
            return size(context, R.dimen.margin_M2);
        }

        public static int m3(Context context) {
            return size(context, R.dimen.margin_M3);
        }
    }

    public static class color {
        public static int backgroundLight(Context context) {
            return context.getResources().getColor(R.color.tabbar_background_light);
        }

        /** The theme's overlay colour, else the default one. */
        public static int overlay(Context context) {
            // A result of 0 is taken as "no theme colour", so an overlay that is itself 0 (fully
            // transparent black) also falls back to the default.
            int overlay = HtcButtonUtil.getOverlayColor(context, null);
            return overlay != 0 ? overlay
                    : context.getResources().getColor(R.color.paginate_active_color_overlay_default_holo_light);
        }
    }

    public static class drawable {
        public static Drawable headerBackground(Context context) {
            // A new ColorDrawable is made on every call, so two views given this background never
            // share one drawable instance.
            return new ColorDrawable(context.getResources().getColor(R.color.tabbar_header_background));
        }

        public static Drawable background(Context context) {
            return new ColorDrawable(color.backgroundLight(context));
        }
    }
}
