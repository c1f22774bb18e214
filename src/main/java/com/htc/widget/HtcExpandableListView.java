package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The library's two-level list: the platform's ExpandableListView with a pull-down refresh listener.
 */
public class HtcExpandableListView extends ExpandableListView {
    private OnPullDownListener mOnPullDownListener;

    public HtcExpandableListView(Context context) {
        super(context);
    }

    public HtcExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener that a pull-down refresh is reported to; null when the list has none. */
    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    public OnPullDownListener getOnPullDownListener() {
        return mOnPullDownListener;
    }
}
