/*
 * Robolectric tests of QuickTips anchor geometry. setUp places an 80x40 target view with margins
 * 20 and 30 in an HTC-themed activity. The tests build a Tips on a QuickTips and add anchors by
 * rectangle, by tip item and by view. Each anchor mode combines a horizontal and a vertical part,
 * and the tests check the computed points against hand-worked numbers.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.htc.widget.QuickTips.TipAnchor;
import com.htc.widget.QuickTips.TipItem;
import com.htc.widget.QuickTips.TipText;
import com.htc.widget.QuickTips.Tips;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickTipsTest {
    private Activity activity;
    private FrameLayout root;
    private View target;

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        root = new FrameLayout(activity);
        target = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 40, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = 20;
        params.topMargin = 30;
        root.addView(target, params);
        activity.setContentView(root);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tipsAnchorAtTheirTargetsAndDismissClosesTheTips() {
        QuickTips quickTips = new QuickTips(activity, 2);
        quickTips.show(); // deprecated: only logs
        assertFalse(quickTips.isShowing());

        Tips tips = new Tips(quickTips);
        TipAnchor corner = tips.addAnchor(new Rect(100, 200, 300, 260),
                TipAnchor.ANCHOR_MODE_RIGHT | TipAnchor.ANCHOR_MODE_BOTTOM, new Point(0, 10));
        // Right edge 300 and bottom edge 260, plus the (0, 10) offset, give (300, 270).
        assertEquals(new Point(300, 270), corner.getLocation());

        TipText text = new TipText("tip", 120);
        // Originating right|bottom puts the tip's bottom-right corner at the anchor's point: right
        // 300, bottom 270. The width is the 120 passed in; the height comes from laying out the
        // text, so only its sign is checked.
        corner.setContent(text.originate(TipItem.LOCATION_RIGHT | TipItem.LOCATION_BOTTOM));
        Rect bounds = text.getBounds();
        assertEquals(300, bounds.right);
        assertEquals(270, bounds.bottom);
        assertEquals(120, bounds.width());
        assertTrue(bounds.height() > 0);

        TipAnchor chained = tips.addAnchor(text, TipAnchor.ANCHOR_MODE_CENTER | TipAnchor.ANCHOR_MODE_TOP);
        // The horizontal centre of a tip spanning 180 to 300 is 240; TOP takes the tip's top edge.
        assertEquals(new Point(240, bounds.top), chained.getLocation());

        int[] onScreen = new int[2];
        target.getLocationOnScreen(onScreen);
        TipAnchor onView = tips.addAnchor(target, TipAnchor.ANCHOR_MODE_CENTER | TipAnchor.ANCHOR_MODE_MIDDLE);
        // A view anchor starts from the view's on-screen location; centre/middle of an 80x40 view
        // adds (40, 20).
        assertEquals(new Point(onScreen[0] + 40, onScreen[1] + 20), onView.getLocation());

        quickTips.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        assertTrue(quickTips.isShowing());
        quickTips.dismiss();
        assertFalse(quickTips.isShowing());
    }

    @Test(expected = RuntimeException.class)
    public void anAnchorModeWithoutAVerticalPartIsRejected() {
        Tips tips = new Tips(new QuickTips(activity));
        // LEFT alone has no vertical part. Either addAnchor or getLocation may be the one that
        // throws, since both run in this one statement.
        tips.addAnchor(new Rect(0, 0, 10, 10), TipAnchor.ANCHOR_MODE_LEFT).getLocation();
    }
}
