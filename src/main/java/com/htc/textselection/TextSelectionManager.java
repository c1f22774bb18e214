package com.htc.textselection;

import android.text.NoCopySpan;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * The movement method of selectable text: it moves the cursor and selection as the platform's
 * arrow-key movement method does, and tells its watcher when a text view's selection starts (the
 * selection stops being empty) and when it ends, whatever sets it: it watches the selection spans
 * of the texts it is attached to.
 */
public class TextSelectionManager extends ArrowKeyMovementMethod {

    /** Told when a text view's selection starts and ends. */
    public interface TextSelectionWatcher {
        void onStartSelect(TextView tv);

        void onEndSelect(TextView tv);
    }

    private static TextSelectionManager sInstance;
    private TextSelectionWatcher mWatcher;
    private final WeakHashMap<TextView, Boolean> mSelecting = new WeakHashMap<TextView, Boolean>();

    public static synchronized TextSelectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new TextSelectionManager();
        }
        return sInstance;
    }

    public void setSelectionWatcher(TextSelectionWatcher watcher) {
        mWatcher = watcher;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        watch(widget, text);
    }

    /** Watches the selection of the widget's text, in place of any earlier watch of it. */
    void watch(TextView widget, Spannable text) {
        for (SelectionSpanWatcher old : text.getSpans(0, text.length(), SelectionSpanWatcher.class)) {
            text.removeSpan(old);
        }
        text.setSpan(new SelectionSpanWatcher(widget), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /** Checks the selection each time a change of its bounds is complete. */
    private class SelectionSpanWatcher implements SpanWatcher, NoCopySpan {
        private final TextView mWidget;

        SelectionSpanWatcher(TextView widget) {
            mWidget = widget;
        }

        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            onSpanChanged(text, what, start, end, start, end);
        }

        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        }

        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
            if ((what == Selection.SELECTION_START || what == Selection.SELECTION_END)
                    && (text.getSpanFlags(what) & Spanned.SPAN_INTERMEDIATE) == 0) {
                checkSelection(mWidget, text);
            }
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean handled = super.onTouchEvent(widget, buffer, event);
        checkSelection(widget, buffer);
        return handled;
    }

    @Override
    public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(widget, buffer, keyCode, event);
        checkSelection(widget, buffer);
        return handled;
    }

    private void checkSelection(TextView widget, Spannable buffer) {
        boolean selecting = Selection.getSelectionStart(buffer) != Selection.getSelectionEnd(buffer);
        Boolean wasSelecting = mSelecting.put(widget, selecting);
        if (mWatcher != null && selecting != Boolean.TRUE.equals(wasSelecting)) {
            if (selecting) {
                mWatcher.onStartSelect(widget);
            } else {
                mWatcher.onEndSelect(widget);
            }
        }
    }
}
