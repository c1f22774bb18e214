/*
 * Holds tab views in a frame that draws nothing and never positions its children: onMeasure sizes
 * only the frame, and onLayout is empty. addTab keys each tag by view ID, rejects repeated IDs and
 * adds the view full-size without requesting layout.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class HookFrameLayout extends FrameLayout {

    HookFrameLayout(Context context) {
        super(context);
        setWillNotDraw(true);
        tabs = new SparseArray<String>();
	}
    
    void addTab(String tagTab, View view) {
    	if (tabs.get(view.getId()) != null) {
    		throw new RuntimeException("Duplicated Tab ID: "+view.getId());
    	}
    	tabs.put(view.getId(), tagTab);
    	// -1 is MATCH_PARENT for both width and height.
    	addViewInLayout(view, -1, new ViewGroup.LayoutParams(-1, -1), true);
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    private SparseArray<String> tabs;

    @Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		// A view already in this frame only gets new layout params; any other view is tagged false
		// and then added.
		if (child.getParent() == null || child.getParent() != this) {
			child.setTag(false);
			return super.addViewInLayout(child, index, params, preventRequestLayout);
		} else {
			child.setLayoutParams(params);
			return true;
		}
	}
} // HookFrameLayout
