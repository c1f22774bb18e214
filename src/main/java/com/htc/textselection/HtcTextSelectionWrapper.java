/*
 * Turns selectability of a TextView on or off and, when on, hands its selection handling to one
 * lazily created TextSelectionManager kept in a static field and shared by every view. Enabling a
 * view and registering a watcher can happen in either order, because both paths create the manager
 * first. The word boundary helpers build a WordIterator over the whole text for each lookup and
 * fall back to the given offset when no boundary is found.
 */
package com.htc.textselection;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.WordIterator;
import android.widget.TextView;

import java.text.BreakIterator;

public class HtcTextSelectionWrapper {
    static final String LOG_TAG = "HtcTextSelectionWrapper";
    public static final int FLAG_INPUT_TYPE_NULL_SELECTION = 0x04;
    public static final int FLAG_TRIGGER_BY_LONG_CLICK = 0x02;
    public static final int FLAG_END_BY_OUTSIDE_TOUCH = 0x08;

    public static final int FLAG_SUPPORT_IMAGE_CLIP = 0x20;
    public static final int FLAG_NOT_SUPPORT_IMAGE_CLIP = 0x40;


    public interface SelectionWatcher {
        void onStartSelection(int index);
        void onEndSelection(int index);
        void onModeChanged(int oldMode, int newMode);
    }

    public interface TextSelectionWatcher {
        void onStartSelect(TextView tv);
        void onEndSelect(TextView tv);
    }

    /**
     * API 35 selects text of a selectable text view; the mode flags have no counterpart there.
     */
    public static void enableHtcTextSelection(TextView tv, boolean enable, int mode) {
        // Only enable is forwarded, and this overload never requests the single-touch variant.
        if(enable) {
            enableHtcTextSelection(tv, true, false);
        } else {
            enableHtcTextSelection(tv, false, false);
        }
    }
    /**
     * An enabled view moves its selection through the shared manager, which tells the watcher.
     */
    public static void enableHtcTextSelection(TextView tv, boolean enable, boolean singleTouch) {
        // This runs for both values, so disabling only clears selectability and leaves any
        // movement method set earlier in place.
        tv.setTextIsSelectable(enable);
        if (enable) {
            // The manager has to exist before it can be installed as the movement method below.
            createSelectionManagerIfNeeded();
            tv.setMovementMethod(mSelectionManager);
            // The selectable text is already spannable, so the movement method is not
            // initialized with it.
            mSelectionManager.watch(tv, (Spannable) tv.getText());
        }
    }

    /**
     * Collapsing the selection ends the selection action mode on API 35.
     */
    public static void stopSelectionActionMode(TextView tv) {
        if (tv.getText() instanceof Spannable) {
            // Collapses the range to a caret at its end; text that is not spannable is left alone.
            Selection.setSelection((Spannable) tv.getText(), tv.getSelectionEnd());
        }
    }

    private static TextSelectionManager mSelectionManager;

    private static void createSelectionManagerIfNeeded() {
        if(mSelectionManager == null) {
            mSelectionManager = TextSelectionManager.getInstance();
        }
    }

    public static boolean instanceofHtcTextSelectionManager(MovementMethod obj) {
        // This is false for null, since instanceof never matches null.
        return (Object) obj instanceof TextSelectionManager;
    }

    public static void setSelectionWatcher(final TextSelectionWatcher watcher){
        createSelectionManagerIfNeeded();
        // Adapts the public watcher to the manager's own interface by forwarding both callbacks
        // unchanged.
        TextSelectionManager.TextSelectionWatcher selWatcher = new TextSelectionManager.TextSelectionWatcher() {
            public void onStartSelect(TextView tv) {
                watcher.onStartSelect(tv);
            }
            public void onEndSelect(TextView tv) {
                watcher.onEndSelect(tv);
            }
        };
        mSelectionManager.setSelectionWatcher(selWatcher);
    }

    /**
     * The end of the word at offset, or offset when none is there.
     */
    public static int findWordEnd(CharSequence text, int offset) {
        // For "hello world" at offset 2 this gives 5, and findWordStart at the same offset gives
        // 0.
        int end = words(text).getEnd(offset);
        return end == BreakIterator.DONE ? offset : end;

    }

    public static int findWordStart(CharSequence text, int offset) {
        int start = words(text).getBeginning(offset);
        return start == BreakIterator.DONE ? offset : start;

    }

    /**
     * A fresh iterator spans the full text, from offset 0 to its length, on every call.
     */
    private static WordIterator words(CharSequence text) {
        WordIterator iterator = new WordIterator();
        iterator.setCharSequence(text, 0, text.length());
        return iterator;
    }
}
