/*
 * Builds a popup whose content is a vertical layout: a hidden description row (small progress bar
 * plus text) above a row of buttons. Each button sends its click to this object, which looks up
 * the listener stored for that button, so reset can drop them all together. show measures the
 * content, centres it horizontally on the rect and places it above. If that would start above the
 * window's top, it goes below. The touch interceptor passes ACTION_OUTSIDE events to the
 * outside-touch listener and never consumes a touch.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A strip of buttons shown above a rect of a view (below it when there is no room above), with an
 * optional description line that may carry a progress indicator. A touch outside it goes to the
 * outside-touch listener.
 */
public class HtcQuickSelectionWindow implements View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {

    /** Told of a touch outside the window. */
    public interface OutsideTouchListener {
        void onOutsideTouched(MotionEvent event);
    }

    private final PopupWindow mWindow;
    private final LinearLayout mContent;
    private final LinearLayout mDescription;
    private final TextView mDescriptionText;
    private final ProgressBar mProgress;
    private final LinearLayout mButtons;
    /**
     * Maps each added button to the caller's listener; the button's own click listener is this
     * object.
     */
    private final Map<View, View.OnClickListener> mListeners = new HashMap<View, View.OnClickListener>();
    private OutsideTouchListener mOutsideTouchListener;

    public HtcQuickSelectionWindow(Context context) {
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(0xFF333333);

        mDescription = new LinearLayout(context);
        mDescription.setGravity(Gravity.CENTER_VERTICAL);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mDescriptionText = new TextView(context);
        mDescriptionText.setTextColor(0xFFFFFFFF);
        mDescription.addView(mProgress);
        mDescription.addView(mDescriptionText);
        mDescription.setVisibility(View.GONE);
        mContent.addView(mDescription);

        mButtons = new LinearLayout(context);
        mContent.addView(mButtons);

        mWindow = new PopupWindow(mContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the popup reach the interceptor set next as ACTION_OUTSIDE events.
        mWindow.setOutsideTouchable(true);
        mWindow.setTouchInterceptor(this);
    }

    /** Adds a button with the text on the background; a click on it goes to listener. */
    public void addButton(Object tag, Drawable background, View.OnClickListener listener, String text) {
        Button button = new Button(mContent.getContext());
        button.setTag(tag);
        button.setText(text);
        if (background != null) {
            button.setBackground(background);
        }
        button.setOnClickListener(this);
        // A null listener may be stored; a click on that button is then ignored by onClick.
        mListeners.put(button, listener);
        mButtons.addView(button);
    }

    public void ShowDescription(String message) {
        showDescriptionWithProgress(message, false);
    }

    public void showDescriptionWithProgress(String text, boolean isProgress) {
        mDescriptionText.setText(text);
        // Every call sets the spinner's visibility, so a call with false hides a spinner left by
        // an earlier call.
        mProgress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mDescription.setVisibility(View.VISIBLE);
    }

    public void HideDescription() {
        mDescription.setVisibility(View.GONE);
    }

    public void show(View view, Rect rect) {
        show(view, rect, false);
    }

    /**
     * Shows the window over rect, in the coordinates of view, centred on it.
     */
    public void show(View view, Rect rect, boolean isAnimation) {
        mContent.setVisibility(View.VISIBLE);
        // Measuring with UNSPECIFIED gives the content its natural size, which the centring below
        // needs before the popup is shown.
        mContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // Example: with the view at window x 100, a rect centred at 50 and content 200 wide, x =
        // 100 + 50 - 100 = 50.
        int x = origin[0] + rect.centerX() - mContent.getMeasuredWidth() / 2;
        int y = origin[1] + rect.top - mContent.getMeasuredHeight();
        // Example: with content 80 high and the rect's top at window y 30, y would be -50. So the
        // popup goes at origin y plus rect.bottom instead.
        if (y < 0) {
            y = origin[1] + rect.bottom;
        }
        mWindow.setAnimationStyle(isAnimation ? android.R.style.Animation_Dialog : 0);
        if (mWindow.isShowing()) {
            // x is clamped at 0 but y is not; passing -1 for the width and height keeps the
            // popup's current size.
            mWindow.update(Math.max(0, x), y, -1, -1);
        } else {
            mWindow.showAtLocation(view, Gravity.NO_GRAVITY, Math.max(0, x), y);
        }
    }

    public boolean isShowing() {
        // After fakeDismiss the popup is still showing but its content is INVISIBLE, so this
        // returns false. show makes the content VISIBLE again.
        return mWindow.isShowing() && mContent.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    /** Hides the content but keeps the window, so a later show is quick. */
    public void fakeDismiss() {
        mContent.setVisibility(View.INVISIBLE);
    }

    /** Removes the buttons and the description. */
    public void reset() {
        mButtons.removeAllViews();
        // Clearing the map drops the listeners of the removed buttons too.
        mListeners.clear();
        HideDescription();
    }

    public void setOutsideTouchListener(OutsideTouchListener listener) {
        mOutsideTouchListener = listener;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener listener = mListeners.get(v);
        if (listener != null) {
            listener.onClick(v);
        }
    }

    /** A checkable button counts as clicked when it changes. */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Routed through onClick, so only buttons with a stored listener are reported.
        onClick(buttonView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE && mOutsideTouchListener != null) {
            mOutsideTouchListener.onOutsideTouched(event);
        }
        // Returning false leaves every touch, outside ones included, to the popup's normal
        // handling.
        return false;
    }
}
