package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list whose items the user rearranges; where an item is dropped is reported to its drop listener.
 */
public class HtcReorderListView extends HtcListView {

    /** Told that the item at position from was dropped at position to. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;

    public HtcReorderListView(Context context) {
        super(context);
    }

    public HtcReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public DropListener getDropListener() {
        return mDropListener;
    }
}
