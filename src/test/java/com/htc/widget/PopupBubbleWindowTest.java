/*
 * Robolectric tests of PopupBubbleWindow against a 100x40 button anchor in an HTC-themed activity.
 * bubble() builds a 200x120 popup holding a TextView and counts dismiss callbacks in dismissed.
 * The tests show the popup, idle the main looper, then inspect the bubble's root view: child 0 is
 * the triangle above the content, child 2 the one below, and the content's parent wraps the
 * content. moveAnchorTo must run before a popup is shown, since it changes where the anchor sits
 * and relays out.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PopupBubbleWindowTest {
    private Activity activity;
    private Button anchor;
    private TextView content;
    /**
     * Counts onDismiss calls. It starts at zero in each test because JUnit makes a fresh instance,
     * and backAndOutsideTouchDismiss expects 2 after its two dismissals.
     */
    private int dismissed;

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        FrameLayout root = new FrameLayout(activity);
        anchor = new Button(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 40, Gravity.TOP | Gravity.LEFT));
        activity.setContentView(root);
        controller.start().resume().visible();
        content = new TextView(activity);
        content.setText("tip");
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupBubbleWindow bubble() {
        PopupBubbleWindow popup = new PopupBubbleWindow(activity);
        popup.setContentView(content);
        popup.setWidth(200);
        popup.setHeight(120);
        popup.setOnDismissListener(new PopupBubbleWindow.OnDismissListener() {
            public void onDismiss() {
                dismissed++;
            }
        });
        return popup;
    }

    private void moveAnchorTo(int gravity) {
        ((FrameLayout.LayoutParams) anchor.getLayoutParams()).gravity = gravity;
        // requestLayout plus idle puts the new position into effect before a popup reads it.
        anchor.requestLayout();
        idle();
    }

    @Test
    public void showAsDropDownPutsTheContentInABubbleBelowATopAnchorAndDismissNotifies() {
        PopupBubbleWindow popup = bubble();
        popup.showAsDropDown(anchor);
        idle();

        assertTrue(popup.isShowing());
        // With the anchor at the top of the window there is room below, so the bubble expands
        // down: the top triangle shows and the bottom one is gone.
        assertEquals(PopupBubbleWindow.EXPAND_DOWN, popup.getExpandDirection());
        assertFalse(popup.isAboveAnchor());
        ViewGroup bubble = (ViewGroup) content.getRootView();
        assertEquals(View.VISIBLE, bubble.getChildAt(0).getVisibility()); // triangle first
        assertEquals(View.GONE, bubble.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, ((View) content.getParent()).getVisibility());

        // Resizes the showing popup to 180x100 against the same anchor; the test only checks that
        // it stays showing.
        popup.update(anchor, 180, 100);
        assertTrue(popup.isShowing());
        // The bubble follows its anchor when the anchor scrolls.
        android.view.WindowManager.LayoutParams window =
                (android.view.WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // The window's y before the scroll, kept for the comparison below.
        int y = window.y;
        ((View) anchor.getParent()).scrollTo(0, -50);
        // dispatchOnScrollChanged is not public API, so it is called by reflection. It fires the
        // tree's scroll-changed listeners, which is how the move reaches the popup.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(anchor.getViewTreeObserver(), "dispatchOnScrollChanged");
        window = (android.view.WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // scrollTo(0, -50) draws the parent's children 50 pixels lower, so a window at y = 40 is
        // expected to move to 90.
        assertEquals(y + 50, window.y);

        popup.dismiss();
        assertFalse(popup.isShowing());
        // Exactly one callback, received synchronously inside dismiss.
        assertEquals(1, dismissed);
        idle();
        // The detach is checked only after idle has run any posted removal work.
        assertFalse(content.isAttachedToWindow());
    }

    @Test
    public void anAnchorNearTheBottomExpandsUpWithTheTriangleBelow() {
        // At the bottom of the window there is no room below the anchor for the 120-high bubble.
        moveAnchorTo(Gravity.BOTTOM | Gravity.LEFT);
        PopupBubbleWindow popup = bubble();
        popup.showAsDropDown(anchor);
        idle();

        assertEquals(PopupBubbleWindow.EXPAND_UP, popup.getExpandDirection());
        assertTrue(popup.isAboveAnchor());
        ViewGroup bubble = (ViewGroup) content.getRootView();
        // The mirror of the drop-down case: the top triangle is gone and the one below the content
        // shows.
        assertEquals(View.GONE, bubble.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, bubble.getChildAt(2).getVisibility());
    }

    @Test
    public void backAndOutsideTouchDismiss() {
        PopupBubbleWindow popup = bubble();
        popup.showAsDropDown(anchor);
        idle();
        View bubble = content.getRootView();
        long now = SystemClock.uptimeMillis();
        // Key down is consumed but does not close the popup; the matching key up does.
        assertTrue(bubble.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertTrue(popup.isShowing());
        bubble.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertFalse(popup.isShowing());

        // Outside touch dismissal is turned on before the popup is shown again. The ACTION_OUTSIDE
        // event below then closes it, making the second dismissal.
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
        idle();
        MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        content.getRootView().dispatchTouchEvent(outside);
        assertFalse(popup.isShowing());
        assertEquals(2, dismissed);
    }

    @Test
    public void showAtLocationShowsTheContent() {
        PopupBubbleWindow popup = bubble();
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 10, 20);
        idle();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, ((View) content.getParent()).getVisibility());
        assertTrue(content.isShown());

        popup.update();
        // Only the position is asserted: with Gravity.NO_GRAVITY the window's x and y are expected
        // to equal the values passed.
        popup.update(30, 40, -1, -1);
        android.view.WindowManager.LayoutParams window =
                (android.view.WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        assertEquals(30, window.x);
        assertEquals(40, window.y);
    }

    @Test
    public void windowsBuiltWithoutContextOrBackgroundStillShow() {
        // The no-argument constructor has no context, yet content plus a size is enough to show
        // the popup.
        PopupBubbleWindow popup = new PopupBubbleWindow();
        popup.setContentView(content);
        popup.setWidth(200);
        popup.setHeight(120);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        idle();
        assertTrue(popup.isShowing());
        assertTrue(content.isAttachedToWindow());
        popup.dismiss();

        PopupBubbleWindow plain = bubble();
        // With the background removed, no bubble wraps the content. Its root view is the content
        // itself, and it still gets a window token.
        plain.setBackgroundDrawable(null);
        plain.showAsDropDown(anchor);
        idle();
        assertTrue(plain.isShowing());
        assertSame(content, content.getRootView());
        assertNotNull(content.getWindowToken());
    }
}
