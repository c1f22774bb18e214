/*
 * Supplies the accessibility announcement for a date picker's view animator. When the window state
 * changes, the spoken text is replaced by the date stored through setDateMillis, formatted with
 * weekday and year.
 */
package com.htc.widget.optdatetimepicker.date;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ViewAnimator;

public class AccessibleDateAnimator extends ViewAnimator {

	private long mDateMillis;

	public AccessibleDateAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Because super is skipped here, child views add no text of their own; other event types
		// take the default path.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			event.getText().clear();
			String dateString = DateUtils.formatDateTime(getContext(),
					mDateMillis, DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_WEEKDAY
							| DateUtils.FORMAT_SHOW_YEAR);
			event.getText().add(dateString);
			return true;
		}
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	public void setDateMillis(long dateMillis) {
		mDateMillis = dateMillis;
	}
}
