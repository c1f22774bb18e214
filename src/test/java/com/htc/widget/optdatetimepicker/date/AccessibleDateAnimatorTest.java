/*
 * Robolectric test that AccessibleDateAnimator replaces a window-state-change event's text with
 * the date it was given. Other events, such as focus, still collect the child views' text.
 */
package com.htc.widget.optdatetimepicker.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibleDateAnimatorTest {
    @Test
    public void aWindowChangeAnnouncesTheDateInsteadOfTheChildren() {
        AccessibleDateAnimator animator = new AccessibleDateAnimator(RuntimeEnvironment.getApplication(), null);
        TextView child = new TextView(RuntimeEnvironment.getApplication());
        child.setText("child");
        animator.addView(child);
        Calendar day = Calendar.getInstance(TimeZone.getDefault());
        // clear() zeroes every field first, so the millis are local midnight on 15 March 2024, a
        // Friday.
        day.clear();
        day.set(2024, Calendar.MARCH, 15);
        animator.setDateMillis(day.getTimeInMillis());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.getText().add("stale");
        assertTrue(animator.dispatchPopulateAccessibilityEvent(event));
        // The "stale" entry is gone: exactly one text remains, the spoken date.
        assertEquals(1, event.getText().size());
        String said = event.getText().get(0).toString();
        // Only the year, weekday and day are checked, since the full wording depends on the
        // locale's date format.
        assertTrue(said, said.contains("2024") && said.contains("Friday") && said.contains("15"));

        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        animator.dispatchPopulateAccessibilityEvent(focus);
        // A focus event is populated normally, so it carries the child's text.
        assertTrue(focus.getText().contains("child"));
    }
}
