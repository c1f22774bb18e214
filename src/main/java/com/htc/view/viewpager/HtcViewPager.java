/*
 * Pages through the views an HtcPagerAdapter makes, along X when mOrientation is 0 and along Y
 * otherwise. mItems holds the instantiated pages sorted by position, each with an offset in page
 * units, and populate keeps it to the current page and its neighbours. onMeasure runs populate,
 * onLayout places each child at its offset times the client size, and the scroll position along
 * the axis decides what shows. Touch events choose between leaving the gesture to children and
 * dragging. A released drag becomes a settle that mSettleRunnable advances each animation frame
 * until completeScroll repopulates and goes idle.
 */
package com.htc.view.viewpager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A ViewGroup that pages through the views an {@link HtcPagerAdapter} supplies, horizontally
 * (orientation 0, along X) or vertically (orientation 1, along Y). The adapter adds and removes
 * the page views itself; the pager keeps the current page and its neighbours instantiated, follows
 * drags along the paging axis and settles on a page with a scroller whose duration and
 * interpolator subclasses can change.
 */
public class HtcViewPager extends ViewGroup {
    /**
     * The three values setScrollState moves between and passes to both listeners.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Upper bound that computeDuration applies to every settle.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms
    /**
     * Both constants are in density-independent units and are scaled by the screen density in
     * initViewPager; the fling velocity is per second.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips
    private static final int MIN_FLING_VELOCITY = 400; // dips
    private static final int INVALID_POINTER = -1;

    /**
     * Callback interface for responding to changing state of the selected page.
     */
    public interface OnPageChangeListener {
        /**
         * Called while the pages scroll. position is the first page shown, positionOffset in
         * [0, 1) how far the next one has come in.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** Called when a new page becomes selected. */
        void onPageSelected(int position);

        /** Called when the scroll state changes: idle 0, dragging 1, settling 2. */
        void onPageScrollStateChanged(int state);
    }

    /** One instantiated page. */
    protected static class ItemInfo {
        /** What the adapter's instantiateItem returned. */
        public Object object;
        /**
         * The adapter position, updated in place by dataSetChanged when the adapter reports a
         * move.
         */
        public int position;
        /**
         * The page's size as a fraction of the client size, from the adapter's getPageWidth.
         */
        float sizeFactor;
        /**
         * The sum of the size factors of all earlier positions, e.g. factors 1, 1 and 0.5 give
         * offsets 0, 1 and 2; times the client size it is the page's pixel start.
         */
        float offset;
    }

    /**
     * Kept in ascending position order; populate's merge and the drag bounds rely on it.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private HtcPagerAdapter mAdapter;
    private DataSetObserverImpl mObserver;
    private int mCurItem;
    /**
     * -1 means no state is waiting. onRestoreInstanceState stores a position here when there is no
     * adapter yet, and setAdapter consumes it.
     */
    private int mRestoredCurItem = -1;
    private Parcelable mRestoredAdapterState;
    private ClassLoader mRestoredClassLoader;

    private int mOrientation;
    private boolean mFastScrollingEnabled;
    /**
     * True only while onMeasure runs populate, so that views the adapter adds then go through
     * addViewInLayout and do not request another layout.
     */
    private boolean mInLayout;
    /**
     * Until the first onLayout, setCurrentItem only records the item; onLayout then scrolls to it
     * without animation.
     */
    private boolean mFirstLayout = true;
    /**
     * Set by size and orientation changes so the next onLayout scrolls to the current page again.
     */
    private boolean mNeedsScrollReset;

    private Scroller mScroller;
    /**
     * Each animation frame this advances the scroller, scrolls along the axis and reports the
     * offset, then reposts itself; once the scroller has finished it calls completeScroll.
     */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
                int pos = mOrientation == 0 ? mScroller.getCurrX() : mScroller.getCurrY();
                scrollToPosition(pos);
                pageScrolled(pos);
                postOnAnimation(this);
            } else {
                completeScroll();
            }
        }
    };

    protected int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    /**
     * mInitialMotion and mLastMotion are along the paging axis; mInitialCross is the down position
     * on the other axis.
     */
    private float mInitialMotion;
    private float mLastMotion;
    private float mInitialCross;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;

    private OnPageChangeListener mOnPageChangeListener;
    /**
     * Told of every scroll, selection and state change alongside the public listener.
     */
    private OnPageChangeListener mInternalPageChangeListener;
    private int mScrollState = SCROLL_STATE_IDLE;

    public HtcViewPager(Context context) {
        super(context);
        initViewPager();
    }

    public HtcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager();
    }

    private void initViewPager() {
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        final float density = getContext().getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        // E.g. at density 2 the minimum fling velocity is 800 pixels per second and the fling
        // distance 50 pixels.
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        // createInterpolator runs from the constructor, so an override runs before the subclass's
        // own field initialisers.
        mScroller = new Scroller(getContext(), createInterpolator());
    }

    /**
     * The interpolator of the settle scroller; a quintic ease-out by default.
     */
    protected Interpolator createInterpolator() {
        return new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // Shifting t by one gives 1 + (t - 1)^5, which rises fast and flattens near 1;
                // e.g. t = 0.5 gives 0.96875.
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };
    }

    /**
     * The duration of a settle over distance pixels at the given fling velocity (0 when there is
     * none), for a pager of width by height.
     */
    protected int computeDuration(int velocity, int distance, int width, int height) {
        // Only the size along the paging axis is used.
        final int size = mOrientation == 0 ? width : height;
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            // With a fling the duration is four times the time the velocity would take, e.g. 300
            // px at 4000 px/s gives 4 * 75 = 300 ms.
            duration = 4 * Math.round(1000 * Math.abs((float) distance / velocity));
        } else {
            // Without one it grows with the share of a page to cover, e.g. 540 px on a 1080 px
            // page gives (0.5 + 1) * 100 = 150 ms; Math.max keeps a zero size from dividing by
            // zero.
            duration = (int) ((Math.abs((float) distance) / Math.max(1, size) + 1) * 100);
        }
        return Math.min(duration, MAX_SETTLE_DURATION);
    }

    /**
     * Sets the adapter. The pages of the previous adapter (which may be the same one) are
     * destroyed and the current item goes back to 0. The new pages are made at the next layout.
     */
    public void setAdapter(HtcPagerAdapter adapter) {
        // The old adapter's pages are destroyed inside one startUpdate/finishUpdate pair before it
        // is dropped.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                final ItemInfo ii = mItems.get(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            // One observer is made and reused for every adapter.
            if (mObserver == null) {
                mObserver = new DataSetObserverImpl();
            }
            mAdapter.registerDataSetObserver(mObserver);
            // The next onLayout will jump to mCurItem without animation.
            mFirstLayout = true;
            // State saved before any adapter existed is applied to the first adapter set.
            if (mRestoredCurItem >= 0) {
                mAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                mCurItem = mRestoredCurItem;
                mRestoredCurItem = -1;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            }
            requestLayout();
        }
    }

    public HtcPagerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Selects a page, scrolling smoothly once the pager has been laid out. Out-of-range items are
     * clamped to the adapter's pages.
     */
    public void setCurrentItem(int item) {
        // Before the first layout the move is never animated.
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        // With no adapter or no pages the call is ignored and mCurItem is left as it is.
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // Unless always is set, asking for the current item does nothing once pages exist;
        // dataSetChanged, restore and the end of a drag pass always to force a repopulate and
        // scroll.
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        // Clamped to the adapter's range, e.g. item 7 with 5 pages becomes 4, and -2 becomes 0.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean dispatchSelected = mCurItem != item;
        // Before the first layout there are no laid-out pages to scroll to, so only the item is
        // recorded and onLayout does the scrolling.
        if (mFirstLayout) {
            mCurItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
        } else {
            populate(item);
            scrollToItem(item, smoothScroll, velocity, dispatchSelected);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * A second listener, for the pager's own helpers; returns the one it replaces.
     */
    public OnPageChangeListener setInternalPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener oldListener = mInternalPageChangeListener;
        mInternalPageChangeListener = listener;
        return oldListener;
    }

    /**
     * 0 pages along X, 1 along Y.
     */
    public void setOrientation(int orientation) {
        if (mOrientation == orientation) {
            return;
        }
        // Any settle is finished on the old axis before the axis changes, and the scroll is zeroed
        // so no offset is left on it.
        completeScroll();
        mOrientation = orientation;
        scrollTo(0, 0);
        mNeedsScrollReset = true;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setFastScrollingEnabled(boolean enabled) {
        mFastScrollingEnabled = enabled;
    }

    /**
     * Every change of scroll state passes here; listeners hear it.
     */
    protected void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
        if (mInternalPageChangeListener != null) {
            mInternalPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    /**
     * Moves to the previous page; false on the first one.
     */
    protected boolean pageLast() {
        if (mCurItem > 0) {
            setCurrentItem(mCurItem - 1, true);
            return true;
        }
        return false;
    }

    /**
     * Moves to the next page; false on the last one or without an adapter.
     */
    protected boolean pageNext() {
        if (mAdapter != null && mCurItem < mAdapter.getCount() - 1) {
            setCurrentItem(mCurItem + 1, true);
            return true;
        }
        return false;
    }

    /**
     * The page instantiated for the given adapter position, or null.
     */
    protected ItemInfo infoForPosition(int position) {
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Matches a view to its page through the adapter's isViewFromObject, checking each held page
     * in turn.
     */
    private ItemInfo infoForChild(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Returns the last page whose offset is at or below the scroll offset in page units, or the
     * first page when the scroll is before all of them; e.g. offsets 0, 1, 2 and a scroll of 1.4
     * pages give the page at offset 1. Null only when no pages are held.
     */
    private ItemInfo infoForCurrentScrollPosition() {
        final int size = getClientSize();
        final float scrollOffset = size > 0 ? (float) getScrollPosition() / size : 0;
        ItemInfo found = null;
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            if (found == null || scrollOffset >= ii.offset) {
                found = ii;
            }
        }
        return found;
    }

    void populate() {
        populate(mCurItem);
    }

    /**
     * Keeps the given page and its neighbours instantiated and destroys the others.
     */
    void populate(int newCurrentItem) {
        // The current item is recorded even without an adapter.
        mCurItem = newCurrentItem;
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        // The window is the current page and one on each side, clipped to the adapter's range,
        // e.g. current 0 of 5 keeps 0 and 1. With no pages endPos is -1, so every held page is
        // destroyed and none is made.
        final int startPos = Math.max(0, mCurItem - 1);
        final int endPos = Math.min(count - 1, mCurItem + 1);
        mAdapter.startUpdate(this);
        // Walking backwards lets pages be removed without shifting the indices still to be
        // visited.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < startPos || ii.position > endPos) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        // The window's first offset is the sum of the widths of all earlier pages, e.g. startPos 3
        // with widths of 1 gives 3.
        float offset = 0;
        for (int pos = 0; pos < startPos; pos++) {
            offset += mAdapter.getPageWidth(pos);
        }
        int index = 0;
        for (int pos = startPos; pos <= endPos; pos++) {
            // Because mItems is sorted, a kept page is at index when its position matches;
            // otherwise a new page is made and inserted there, which keeps the order.
            ItemInfo ii = index < mItems.size() ? mItems.get(index) : null;
            if (ii == null || ii.position != pos) {
                ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(index, ii);
            }
            ii.sizeFactor = mAdapter.getPageWidth(pos);
            ii.offset = offset;
            offset += ii.sizeFactor;
            index++;
        }
        ItemInfo curItem = infoForPosition(mCurItem);
        // The adapter learns which page is current, with null if it has none.
        mAdapter.setPrimaryItem(this, mCurItem, curItem != null ? curItem.object : null);
        mAdapter.finishUpdate(this);
    }

    /**
     * Only the observer calls this, and it is registered only while an adapter is set, so mAdapter
     * is not null here.
     */
    void dataSetChanged() {
        final int count = mAdapter.getCount();
        int newCurrItem = mCurItem;
        // Repopulate when fewer than three pages are held but the adapter has more, e.g. after
        // growing from 1 page to 4.
        boolean needPopulate = mItems.size() < 3 && mItems.size() < count;
        boolean isUpdating = false;
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            final int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == HtcPagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == HtcPagerAdapter.POSITION_NONE) {
                // i is stepped back so the page that moves into this index is not skipped.
                mItems.remove(i);
                i--;
                // startUpdate is called once, before the first page is destroyed, and finishUpdate
                // only if it was.
                if (!isUpdating) {
                    mAdapter.startUpdate(this);
                    isUpdating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
                continue;
            }
            if (ii.position != newPos) {
                // When the current page moves, the current item follows it to its new position.
                if (ii.position == mCurItem) {
                    newCurrItem = newPos;
                }
                ii.position = newPos;
                needPopulate = true;
            }
        }
        if (isUpdating) {
            mAdapter.finishUpdate(this);
        }
        // Positions changed in place can break the order, so it is restored here.
        java.util.Collections.sort(mItems, new java.util.Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo lhs, ItemInfo rhs) {
                return lhs.position - rhs.position;
            }
        });
        // A current item past the new end has to be clamped and repopulated.
        if (mCurItem >= count) {
            needPopulate = true;
        }
        if (needPopulate) {
            newCurrItem = Math.max(0, Math.min(newCurrItem, count - 1));
            if (count > 0) {
                // always is set so populate runs even when the current item keeps its number.
                setCurrentItemInternal(newCurrItem, false, true, 0);
            } else {
                mCurItem = 0;
            }
            requestLayout();
        }
    }

    private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        final ItemInfo curInfo = infoForPosition(item);
        // The pixel target is the client size times the page offset, e.g. 1080 * 2 = 2160; a page
        // not held gives 0.
        final int dest = curInfo != null ? (int) (getClientSize() * curInfo.offset) : 0;
        // A smooth move reports the selection as the settle starts; a jump reports it before
        // scrolling.
        if (smoothScroll) {
            smoothScrollTo(dest, velocity);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            // Any running settle is stopped first so its runnable cannot overwrite the jump.
            completeScroll();
            scrollToPosition(dest);
            pageScrolled(dest);
        }
    }

    private void smoothScrollTo(int dest, int velocity) {
        final int start = getScrollPosition();
        final int distance = dest - start;
        removeCallbacks(mSettleRunnable);
        // Nothing to move: the pager repopulates and goes idle at once, without a settle.
        if (distance == 0) {
            mScroller.forceFinished(true);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // computeDuration is given the full view size, padding included.
        final int duration = computeDuration(velocity, distance, getWidth(), getHeight());
        if (mOrientation == 0) {
            mScroller.startScroll(start, 0, distance, 0, duration);
        } else {
            mScroller.startScroll(0, start, 0, distance, duration);
        }
        postOnAnimation(mSettleRunnable);
    }

    /**
     * Does nothing unless settling. Otherwise it jumps to the scroller's final position, reports
     * that offset, repopulates around mCurItem and goes idle.
     */
    private void completeScroll() {
        removeCallbacks(mSettleRunnable);
        if (mScrollState == SCROLL_STATE_SETTLING) {
            mScroller.abortAnimation();
            final int pos = mOrientation == 0 ? mScroller.getFinalX() : mScroller.getFinalY();
            if (getScrollPosition() != pos) {
                scrollToPosition(pos);
                pageScrolled(pos);
            }
            populate();
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /**
     * Turns a pixel position into a page and fraction, e.g. size 1000, pos 1500 and a page at
     * offset 1 with factor 1 give position 1, offset 0.5 and 500 px.
     */
    private void pageScrolled(int pos) {
        final int size = getClientSize();
        final ItemInfo ii = infoForCurrentScrollPosition();
        if (ii == null || size <= 0) {
            return;
        }
        final float pageOffset = ((float) pos / size - ii.offset) / ii.sizeFactor;
        onPageScrolled(ii.position, pageOffset, (int) (pageOffset * size));
    }

    /**
     * Tells the listeners, and the pages that are listeners themselves, how far the pages have
     * scrolled: the page at position gets positionOffset, the next one positionOffset - 1.
     */
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        if (mInternalPageChangeListener != null) {
            mInternalPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        // Pages whose adapter object is itself a listener also hear the scroll; the next page gets
        // the offset minus 1 so it sees how far it is from its own rest.
        ItemInfo ii = infoForPosition(position);
        if (ii != null && ii.object instanceof OnPageChangeListener) {
            ((OnPageChangeListener) ii.object).onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        ii = infoForPosition(position + 1);
        if (ii != null && ii.object instanceof OnPageChangeListener) {
            ((OnPageChangeListener) ii.object).onPageScrolled(position, positionOffset - 1, positionOffsetPixels);
        }
    }

    private void dispatchOnPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
        if (mInternalPageChangeListener != null) {
            mInternalPageChangeListener.onPageSelected(position);
        }
    }

    /**
     * The paging-axis size inside the padding; pages are sized and offset in multiples of it.
     */
    private int getClientSize() {
        return mOrientation == 0 ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getScrollPosition() {
        return mOrientation == 0 ? getScrollX() : getScrollY();
    }

    private void scrollToPosition(int pos) {
        if (mOrientation == 0) {
            scrollTo(pos, 0);
        } else {
            scrollTo(0, pos);
        }
    }

    private float primary(MotionEvent ev, int index) {
        return mOrientation == 0 ? ev.getX(index) : ev.getY(index);
    }

    private float secondary(MotionEvent ev, int index) {
        return mOrientation == 0 ? ev.getY(index) : ev.getX(index);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Views the adapter adds while populate runs inside onMeasure are attached without
        // requesting another layout.
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size unless the spec is UNSPECIFIED, when it gives 0, so
        // the pager fills whatever it is offered.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Pages are instantiated during measure so the new children are measured in this pass.
        mInLayout = true;
        populate();
        mInLayout = false;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final ItemInfo ii = infoForChild(child);
            // A child with no page entry is measured as one full page; e.g. width 1000 and factor
            // 0.5 give 500 along the axis, while the other axis gets the full size.
            final float factor = ii != null ? ii.sizeFactor : 1.0f;
            final int w = mOrientation == 0 ? (int) (width * factor) : width;
            final int h = mOrientation == 0 ? height : (int) (height * factor);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pixel offsets scale with the size, so the scroll has to be set again for the new size.
        if (w != oldw || h != oldh) {
            mNeedsScrollReset = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int size = getClientSize();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final ItemInfo ii = infoForChild(child);
            if (child.getVisibility() == GONE || ii == null) {
                continue;
            }
            // Each page starts at its offset times the client size along the axis, after the
            // padding.
            final int offset = (int) (size * ii.offset);
            final int left = getPaddingLeft() + (mOrientation == 0 ? offset : 0);
            final int top = getPaddingTop() + (mOrientation == 0 ? 0 : offset);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // After the first layout or a size or orientation change the pager jumps to the current
        // page without reporting a selection.
        if (mFirstLayout || mNeedsScrollReset) {
            scrollToItem(mCurItem, false, 0, false);
        }
        mFirstLayout = false;
        mNeedsScrollReset = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // Up or cancel ends any drag, and the gesture is not taken.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        // After the down, an earlier decision stands: a drag keeps the gesture and a refusal
        // leaves it to the children until the next down.
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(mActivePointerId);
                // The active pointer is not in this event.
                if (index < 0) {
                    break;
                }
                final float p = primary(ev, index);
                final float dp = Math.abs(p - mLastMotion);
                final float dc = Math.abs(secondary(ev, index) - mInitialCross);
                // The pager takes the gesture only when movement along the axis passes the slop
                // and is more than twice the cross movement. E.g. with slop 16, 20 along and 8
                // across starts a drag, while 20 along and 12 across waits; cross movement past 16
                // refuses for the rest of the gesture.
                if (dp > mTouchSlop && dp * 0.5f > dc) {
                    startDrag(p);
                } else if (dc > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    performDrag(p);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotion = mInitialMotion = primary(ev, 0);
                mInitialCross = secondary(ev, 0);
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                // A touch during a settle catches the pages where they are and starts dragging at
                // once.
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catch the settling pages under the finger.
                    removeCallbacks(mSettleRunnable);
                    mScroller.abortAnimation();
                    populate();
                    mIsBeingDragged = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    mIsBeingDragged = false;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        trackVelocity(ev);
        // Returning true from here sends the rest of the gesture to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mSettleRunnable);
                mScroller.abortAnimation();
                mLastMotion = mInitialMotion = primary(ev, 0);
                mInitialCross = secondary(ev, 0);
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                final float p = primary(ev, index);
                if (!mIsBeingDragged) {
                    final float dp = Math.abs(p - mLastMotion);
                    final float dc = Math.abs(secondary(ev, index) - mInitialCross);
                    // Here the drag starts when movement along the axis passes the slop and
                    // exceeds the cross movement, a looser test than in onInterceptTouchEvent.
                    if (dp > mTouchSlop && dp > dc) {
                        startDrag(p);
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(p);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int velocity = (int) (mOrientation == 0 ? velocityTracker.getXVelocity(mActivePointerId)
                            : velocityTracker.getYVelocity(mActivePointerId));
                    // Falls back to the first pointer if the active one is missing from the event.
                    final int index = Math.max(0, ev.findPointerIndex(mActivePointerId));
                    final int totalDelta = (int) (primary(ev, index) - mInitialMotion);
                    final ItemInfo ii = infoForCurrentScrollPosition();
                    final int size = Math.max(1, getClientSize());
                    // The same page and fraction pageScrolled computes, with the size kept at
                    // least 1.
                    final float pageOffset = ((float) getScrollPosition() / size - ii.offset) / ii.sizeFactor;
                    final int nextPage = determineTargetPage(ii.position, pageOffset, velocity, totalDelta);
                    // always is set so the pager also settles back when the target is the current
                    // item.
                    setCurrentItemInternal(nextPage, true, true, velocity);
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancelled drag settles back on the current page without reporting a
                    // selection.
                    scrollToItem(mCurItem, true, 0, false);
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                // The new pointer becomes the active one, and its position becomes the base for
                // the next move so the pages do not jump.
                mLastMotion = primary(ev, index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                mLastMotion = primary(ev, Math.max(0, ev.findPointerIndex(mActivePointerId)));
                break;
        }
        return true;
    }

    private void startDrag(float p) {
        mIsBeingDragged = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The base is moved one slop from the down point toward the finger, so the first move
        // scrolls only by the distance past the slop; e.g. down 100, slop 16 and finger 130 give a
        // base of 116.
        mLastMotion = p - mInitialMotion > 0 ? mInitialMotion + mTouchSlop : mInitialMotion - mTouchSlop;
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void performDrag(float p) {
        // Moving the finger toward larger coordinates lowers the scroll position, bringing earlier
        // pages in.
        final float delta = mLastMotion - p;
        mLastMotion = p;
        if (mItems.isEmpty()) {
            return;
        }
        final int size = getClientSize();
        final float first = size * mItems.get(0).offset;
        final float last = size * mItems.get(mItems.size() - 1).offset;
        // The scroll stays between the first and the last held page's start, so a drag cannot pass
        // the pages populate has made.
        float scroll = Math.max(first, Math.min(last, getScrollPosition() + delta));
        // The fraction cut off by the int scroll is carried into the base, e.g. 250.7 scrolls to
        // 250 and adds 0.7, so slow drags do not lose movement.
        mLastMotion += scroll - (int) scroll;
        scrollToPosition((int) scroll);
        pageScrolled((int) scroll);
    }

    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaPrimary) {
        int targetPage;
        // A fling needs both the distance and the speed. Positive velocity (toward earlier pages)
        // picks the page at the scroll position, negative picks the one after it, e.g. page 2
        // flung forward gives 3.
        if (Math.abs(deltaPrimary) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            targetPage = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // Without a fling the nearer page wins, e.g. page 2 with offset 0.6 gives 3 and with
            // 0.4 gives 2.
            targetPage = (int) (currentPage + pageOffset + 0.5f);
        }
        if (!mItems.isEmpty()) {
            // The target is kept among the held pages so scrollToItem can find its offset.
            targetPage = Math.max(mItems.get(0).position, Math.min(targetPage, mItems.get(mItems.size() - 1).position));
        }
        return targetPage;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            // When the active pointer lifts, the first remaining one of index 0 or 1 takes over
            // and the velocity history is cleared so the switch does not read as a fling.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotion = primary(ev, newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        mActivePointerId = INVALID_POINTER;
        if (mVelocityTracker != null) {
            // The tracker is returned to the system pool, and trackVelocity obtains a new one on
            // the next event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Arrow keys along the paging axis that no page handles move to the previous or next page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children get the key first; only keys they leave unhandled page.
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }

    private boolean executeKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right page only when paging along X, up and down only along Y.
                return mOrientation == 0 && pageLast();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return mOrientation == 0 && pageNext();
            case KeyEvent.KEYCODE_DPAD_UP:
                return mOrientation != 0 && pageLast();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return mOrientation != 0 && pageNext();
        }
        return false;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // The adapter's state is saved only when one is set, so the restored state may be null.
        ss.position = mCurItem;
        if (mAdapter != null) {
            ss.adapterState = mAdapter.saveState();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // With an adapter the state is applied now; otherwise it is held until setAdapter.
        if (mAdapter != null) {
            mAdapter.restoreState(ss.adapterState, ss.loader);
            setCurrentItemInternal(ss.position, false, true, 0);
        } else {
            mRestoredCurItem = ss.position;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
        }
    }

    /**
     * The current item and the adapter's own state.
     */
    public static class SavedState extends BaseSavedState {
        int position;
        Parcelable adapterState;
        ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // With no loader given, this class's own loader is used to read the adapter state.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            position = in.readInt();
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        /**
         * The ClassLoaderCreator form lets the system pass a loader that can read the adapter's
         * own Parcelable.
         */
        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private class DataSetObserverImpl extends android.database.DataSetObserver {
        @Override
        public void onChanged() {
            // Changed and invalidated are both handled the same way, by re-reading the adapter's
            // positions.
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }
}
