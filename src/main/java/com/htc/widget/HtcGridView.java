package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The library's grid of items: the platform's GridView.
 */
public class HtcGridView extends GridView {

    public HtcGridView(Context context) {
        super(context);
    }

    public HtcGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
