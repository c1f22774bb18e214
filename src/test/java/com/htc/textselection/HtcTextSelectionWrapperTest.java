/*
 * Tests the wrapper that puts an Htc text selection movement method on a TextView and reports
 * selection start and end to one static watcher. The first test selects with D-pad keys while the
 * selecting meta state is on, and the second long-presses a word. Both end the selection and check
 * the watcher's events in order. The last test checks word bounds around an offset.
 */
package com.htc.textselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spannable;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // measured text for cursor moves
public class HtcTextSelectionWrapperTest {
    @Test
    public void anEnabledViewSelectsThroughTheManagerAndTellsTheWatcher() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("hello brave world");
        activity.setContentView(text);
        // Enabling with the long-click trigger makes the view selectable and installs the Htc
        // manager as its movement method.
        HtcTextSelectionWrapper.enableHtcTextSelection(text, true, HtcTextSelectionWrapper.FLAG_TRIGGER_BY_LONG_CLICK);
        assertTrue(text.isTextSelectable());
        assertTrue(HtcTextSelectionWrapper.instanceofHtcTextSelectionManager(text.getMovementMethod()));

        List<String> events = new ArrayList<String>();
        // The watcher is set statically, not per view, so each test installs its own before
        // selecting.
        HtcTextSelectionWrapper.setSelectionWatcher(new HtcTextSelectionWrapper.TextSelectionWatcher() {
            public void onStartSelect(TextView tv) {
                events.add("start");
            }

            public void onEndSelect(TextView tv) {
                events.add("end");
            }
        });
        text.requestFocus();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Spannable buffer = (Spannable) text.getText();
        android.text.Selection.setSelection(buffer, 0);
        // While the selecting meta state is on, each D-pad right press extends the selection from
        // the caret at 0 instead of moving the caret.
        MetaKeyKeyListener.startSelecting(text, buffer);
        right(text);
        right(text);
        assertTrue(text.hasSelection());
        MetaKeyKeyListener.stopSelecting(text, buffer);
        // After selecting stops, D-pad left collapses the selection, so the watcher sees start and
        // then end.
        text.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(List.of("start", "end"), events);

        MetaKeyKeyListener.startSelecting(text, buffer);
        right(text);
        MetaKeyKeyListener.stopSelecting(text, buffer);
        assertTrue(text.hasSelection());
        // Ending the action mode clears the one-press selection made above.
        HtcTextSelectionWrapper.stopSelectionActionMode(text);
        assertFalse(text.hasSelection());

        HtcTextSelectionWrapper.enableHtcTextSelection(text, false, 0);
        assertFalse(text.isTextSelectable());
    }

    @Test
    public void aLongPressedWordAndItsStopReachTheWatcher() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("Hello brave new world");
        activity.setContentView(text);
        List<String> events = new ArrayList<String>();
        HtcTextSelectionWrapper.setSelectionWatcher(new HtcTextSelectionWrapper.TextSelectionWatcher() {
            public void onStartSelect(TextView tv) {
                events.add("start " + tv.getSelectionStart() + "-" + tv.getSelectionEnd());
            }

            public void onEndSelect(TextView tv) {
                events.add("end");
            }
        });
        // Uses the boolean overload here instead of the flag form.
        HtcTextSelectionWrapper.enableHtcTextSelection(text, true, false);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // Offset 8 is the "a" in "brave" (characters 6 to 10), so the touch lands inside that
        // word; the selection is expected to span 6 to 11, with an exclusive end.
        float x = text.getLayout().getPrimaryHorizontal(8) + text.getTotalPaddingLeft();
        float y = text.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(text.performLongClick());
        assertEquals(List.of("start 6-11"), events);

        HtcTextSelectionWrapper.stopSelectionActionMode(text);
        assertEquals(List.of("start 6-11", "end"), events);
    }

    private static void right(TextView text) {
        text.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
    }

    @Test
    public void wordBoundsAroundAnOffset() {
        String text = "hello brave world";
        // Around offset 8, "brave" starts at 6 and ends at 11, the space after it; from offset 14,
        // "world" ends at 17, the string's length.
        assertEquals(6, HtcTextSelectionWrapper.findWordStart(text, 8));
        assertEquals(11, HtcTextSelectionWrapper.findWordEnd(text, 8));
        assertEquals(0, HtcTextSelectionWrapper.findWordStart(text, 0));
        assertEquals(17, HtcTextSelectionWrapper.findWordEnd(text, 14));
        assertEquals(1, HtcTextSelectionWrapper.findWordStart("   ", 1)); // no word: the offset
        assertEquals(1, HtcTextSelectionWrapper.findWordEnd("   ", 1));
    }
}
