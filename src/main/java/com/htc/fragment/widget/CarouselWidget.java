package com.htc.fragment.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.htc.view.tabbar.TabBar;
import com.htc.view.tabbar.TabBarBuilder;
import com.htc.view.tabbar.TabBarUtils;

/**
 * The carousel's tab strip: one tab per adapter position, side by side, with an indicator under
 * the current one. A tap on a tab moves the content gallery there. As the host's
 * OnStateChangedListener it follows the gallery: setCurrent selects a tab, and scrollTo moves the
 * indicator and tells whether the gallery still lies between two pages.
 */
public class CarouselWidget extends LinearLayout implements CarouselHost.OnStateChangedListener {
    private final TabBarBuilder mBuilder;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private WidgetAdapter mAdapter;
    private int mCurrent = -1;
    /** The indicator's position in tabs, from the gallery's scroll offset. */
    private float mIndicatorPosition = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildTabs();
        }

        @Override
        public void onInvalidated() {
            buildTabs();
        }
    };

    public CarouselWidget(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mBuilder = new TabBarBuilder(context);
        mIndicatorPaint.setColor(TabBarUtils.color.overlay(context));
        mIndicatorHeight = Math.max(1, CarouselUtil.Dimen.getM3(context) / 2);
    }

    /**
     * The adapter as the strip sees it: the tab adapter's answers, plus the builder that made the
     * tabs.
     */
    public class WidgetAdapter implements TabBar.TabAdapter {
        private final TabBar.TabAdapter mTabAdapter;

        WidgetAdapter(TabBar.TabAdapter adapter) {
            mTabAdapter = adapter;
        }

        public TabBarBuilder getTabBarBuilder() {
            return mBuilder;
        }

        @Override
        public int getCount() {
            return mTabAdapter.getCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabAdapter.getPageTitle(position);
        }

        @Override
        public int getPageCount(int position) {
            return mTabAdapter.getPageCount(position);
        }

        @Override
        public boolean isAutomotiveMode() {
            return mTabAdapter.isAutomotiveMode();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mTabAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mTabAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Builds one tab per position; setting the same adapter again rebuilds the tabs.
     */
    public void setAdapter(TabBar.TabAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter == null ? null : new WidgetAdapter(adapter);
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        CarouselHost host = getHost();
        if (host != null) {
            host.setOnStateChangedListener(this);
        }
        buildTabs();
    }

    public WidgetAdapter getAdapter() {
        return mAdapter;
    }

    private CarouselHost getHost() {
        return getParent() instanceof CarouselHost ? (CarouselHost) getParent() : null;
    }

    private void buildTabs() {
        removeAllViews();
        mBuilder.clear();
        // A cursor adapter has no rows until its cursor arrives.
        final int count = mAdapter == null || (mAdapter.mTabAdapter instanceof CarouselContentAdapter
                && ((CarouselContentAdapter) mAdapter.mTabAdapter).getCursor() == null) ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View tab = mBuilder.buildTab(mAdapter, i);
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarouselHost host = getHost();
                    if (host != null && !host.isBusy()) {
                        host.mTabContent.jumpToTab(position);
                    }
                }
            });
            addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        setCurrent(mCurrent);
    }

    @Override
    public void setCurrent(int position) {
        mCurrent = position;
        mIndicatorPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    /**
     * offset is the gallery's scroll offset in pixels; true while it lies between two pages.
     */
    @Override
    public boolean scrollTo(int offset) {
        CarouselHost host = getHost();
        int pageWidth = host != null ? host.mTabContent.getWidth() : getWidth();
        if (pageWidth <= 0) {
            return false;
        }
        mIndicatorPosition = (float) offset / pageWidth;
        invalidate();
        return offset % pageWidth != 0;
    }

    /** Drops the pressed state of the tabs while the carousel is paused. */
    void doPause() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(false);
        }
    }

    /** Selects the host's current tab again once the carousel resumes. */
    void doResume() {
        CarouselHost host = getHost();
        if (host != null && host.getCurrentTabTag() != null) {
            setCurrent(host.getCurrentTab());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() > 0 && mIndicatorPosition >= 0) {
            float tabWidth = (float) getWidth() / getChildCount();
            float left = mIndicatorPosition * tabWidth;
            canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tabWidth, getHeight(), mIndicatorPaint);
        }
    }
}
