/*
 * Robolectric tests of PageIndicator's size, page clamping and drawing. The first test adds the
 * indicator before the window is laid out; the second adds it to a window that is already visible.
 * Both derive the expected width from the off-dot drawable's intrinsic width and getInterval(0): n
 * dots plus n - 1 gaps.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas really paint into the Bitmap, so the pixel colours read back
 * below reflect what draw produced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageIndicatorTest {
    @Test
    public void dotsInAnAppsOwnLayoutShowAndRedrawForANewPage() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        PageIndicator indicator = new PageIndicator(activity, 4);
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        int dot = indicator.getIndicatorOffDrawable(null).getIntrinsicWidth();
        // For four pages: 4 dots and the 3 gaps between them.
        assertEquals(4 * dot + 3 * indicator.getInterval(0), indicator.getWidth());
        // Clears the flag so the next assertion sees only the invalidate caused by setCurrentPage.
        shadowOf(indicator).clearWasInvalidated();
        indicator.setCurrentPage(2);
        assertTrue(shadowOf(indicator).wasInvalidated());
    }

    @Test
    public void dotsSpanThePagesAndTheActiveOneIsTintedAndClamped() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Added to a laid-out window, as QuickTips' pages do: the width is capped by the decor's.
        PageIndicator indicator = new PageIndicator(activity, 3);
        // The indicator is added after the first layout pass, so idle must run again before its
        // width is read.
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();

        int dot = indicator.getIndicatorOffDrawable(null).getIntrinsicWidth();
        int interval = indicator.getInterval(0);
        assertEquals(3 * dot + 2 * interval, indicator.getWidth());

        // 7 is above the last index and comes down to 2. -1 then leaves the page at 2, so a
        // negative value is not raised to 0.
        indicator.setCurrentPage(7);
        assertEquals(2, indicator.getCurrentPage());
        indicator.setCurrentPage(-1);
        assertEquals(2, indicator.getCurrentPage());
        indicator.setCurrentPage(1);
        assertEquals(1, indicator.getCurrentPage());

        // A bitmap the size of the view; draw paints the indicator into it from its own origin.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int overlay = activity.getResources().getColor(com.htc.R.color.paginate_active_color_overlay_default_holo_light);
        int middle = indicator.getHeight() / 2;
        // Dot i is centred at x = i * (dot + interval) + dot / 2 at half height. Page 1's dot is
        // at dot + interval + dot / 2, and only the active dot carries the overlay colour. Dots 0
        // and 2 are sampled to show it is not on them.
        assertEquals(overlay, bitmap.getPixel(dot + interval + dot / 2, middle));
        assertNotEquals(overlay, bitmap.getPixel(dot / 2, middle));
        assertNotEquals(overlay, bitmap.getPixel(2 * (dot + interval) + dot / 2, middle));

        // A wider interval set later widens the view, and the last dot still shows tinted.
        int wider = interval + dot;
        // wider = interval + dot, so the width should grow to 3 * dot + 2 * wider. The new width
        // is read only after idle runs the layout pass that setInterval triggers.
        indicator.setInterval(wider);
        indicator.setCurrentPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3 * dot + 2 * wider, indicator.getWidth());
        bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Page 2's dot centre under the new spacing, 2 * (dot + wider) + dot / 2. It lies inside
        // the widened view and must be tinted.
        assertEquals(overlay, bitmap.getPixel(2 * (dot + wider) + dot / 2, middle));
    }
}
