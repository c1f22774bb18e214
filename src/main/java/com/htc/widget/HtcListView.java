package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The platform's ListView, as this library's lists and popups use it.
 */
public class HtcListView extends ListView {

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
