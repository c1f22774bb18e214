/*
 * Drives the quick selection popup: buttons and a description are added and the window is shown at
 * a rectangle of the root view. The test then clicks a button, sends an outside touch, and steps
 * through fakeDismiss, showing again, reset and dismiss. Views are found by their text in every
 * window of the process rather than in the activity's own view tree.
 */
package com.htc.quickselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcQuickSelectionWindowWrapperTest {
    @Test
    public void showsButtonsAndDescriptionAtARectAndReportsOutsideTouches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Runs the work queued by setContentView before the popup is shown against root.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = new ArrayList<String>();
        HtcQuickSelectionWindowWrapper window = new HtcQuickSelectionWindowWrapper(activity);
        // The expected event "copy copy" shows that the click listener gets a view tagged with the
        // first argument.
        window.addButton("copy", null, v -> events.add("copy " + v.getTag()), "Copy");
        window.addButton("share", null, v -> events.add("share"), "Share");
        window.ShowDescription("2 words");
        window.setOutsideTouchListener(event -> events.add("outside"));
        window.show(root, new Rect(40, 100, 120, 130));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isShowing());

        Button copy = (Button) find(root.getRootView(), "Copy", activity);
        copy.performClick();
        assertEquals("copy copy", events.get(0));
        assertTrue(find(null, "2 words", activity).isShown());

        View content = copy.getRootView();
        // ACTION_OUTSIDE is sent to the root of the window holding the button, and it must reach
        // the outside listener as the second event.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals("outside", events.get(1));

        window.fakeDismiss();
        assertFalse(window.isShowing());
        // fakeDismiss alone already reports not showing; this show uses the overload with an extra
        // boolean.
        window.show(root, new Rect(0, 0, 10, 10), true);
        assertTrue(window.isShowing());
        window.reset();
        // After reset, no window holds the "Copy" button.
        assertEquals(null, find(null, "Copy", activity));
        window.dismiss();
        assertFalse(window.isShowing());
    }

    /** A text view showing text in any window of the process. */
    private static View find(View unused, String text, Activity activity) {
        // Each attached window's root view is searched in turn, and the first match wins.
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView, Buttons included, whose text equals text exactly; it
     * returns null when there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
