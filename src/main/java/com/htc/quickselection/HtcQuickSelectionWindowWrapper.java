/*
 * Forwards each call to one HtcQuickSelectionWindow built in the constructor, so callers depend
 * only on this class and its own OutsideTouchListener type. The two show overloads, dismiss and
 * fakeDismiss run while holding this wrapper's monitor, so those calls from different threads
 * never overlap one another; the other forwards take no lock.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

public class HtcQuickSelectionWindowWrapper {
	
    /**
     * Created once in the constructor and never reassigned, so every forward reaches the same
     * window.
     */
    private HtcQuickSelectionWindow mSelectionWindow;
    
    
    public HtcQuickSelectionWindowWrapper(Context context) {
        mSelectionWindow = new HtcQuickSelectionWindow(context);
    }

    public void HideDescription() {
        mSelectionWindow.HideDescription();
    }

    public void ShowDescription(String message) {
        mSelectionWindow.ShowDescription(message);
    }

    public void addButton(Object tag, Drawable background, View.OnClickListener listener, String text) {
    	mSelectionWindow.addButton(tag, background, listener, text);
    }

    public void dismiss() {
        synchronized (this) {
            mSelectionWindow.dismiss();
        }
    }

    public void fakeDismiss() {
        synchronized (this) {
        	mSelectionWindow.fakeDismiss();
        }
    }

    public boolean isShowing() {
    	return mSelectionWindow.isShowing();
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    	mSelectionWindow.onCheckedChanged(compoundButton, checked);
    }

    public void onClick(View v) {
    	mSelectionWindow.onClick(v);
    }

    public boolean onTouch(View v, MotionEvent event) {
    	return mSelectionWindow.onTouch(v, event);
    }

    public void reset() {
    	mSelectionWindow.reset();
    }

    /**
     * A non-null listener is wrapped in an anonymous window-side listener that relays each
     * outside-touch event to it; null is passed straight through rather than wrapped, so the
     * window receives null itself.
     */
    public void setOutsideTouchListener(final OutsideTouchListener outsideTouchListener) {
        if (outsideTouchListener == null)
        	mSelectionWindow.setOutsideTouchListener(null);
        else
        	mSelectionWindow.setOutsideTouchListener(new HtcQuickSelectionWindow.OutsideTouchListener() {
				
				@Override
				public void onOutsideTouched(MotionEvent event) {
					outsideTouchListener.onOutsideTouched(event);
				}
			});
    }

    public void show(View view, Rect rect) {
        synchronized (this) {
        	mSelectionWindow.show(view, rect);
        }
    }

    public void show(View view, Rect rect, boolean isAnimation) {
        synchronized (this) {
        	mSelectionWindow.show(view, rect, isAnimation);
        }
    }

    public void showDescriptionWithProgress(String text, boolean isProgress) {
    	mSelectionWindow.showDescriptionWithProgress(text, isProgress);
    }

    /**
     * Mirrors the window's nested listener so callers need not refer to HtcQuickSelectionWindow's
     * type.
     */
    public interface OutsideTouchListener {

        public abstract void onOutsideTouched(MotionEvent event);
    }    
}
