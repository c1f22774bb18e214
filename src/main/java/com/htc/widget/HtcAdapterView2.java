package com.htc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;

/**
 * A view whose children come from an Adapter, laid out along one axis: horizontally by default,
 * vertically when its android:orientation is vertical. It keeps the positions, the selection and
 * the state that lets a list find its place again after a data change, and tells the item
 * listeners. Unlike android.widget.AdapterView, its children may be added and removed directly.
 */
public abstract class HtcAdapterView2<T extends Adapter> extends ViewGroup implements AdapterView {
    public static final int ITEM_VIEW_TYPE_IGNORE = -1;
    public static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;
    public static final int INVALID_POSITION = -1;
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    static final int SYNC_SELECTED_POSITION = 0;
    static final int SYNC_FIRST_POSITION = 1;
    static final int SYNC_MAX_DURATION_MILLIS = 100;

    private final boolean mHorizontalStyle;

    /** Adapter position of child 0. */
    int mFirstPosition = 0;
    int mItemCount;
    int mOldItemCount;
    int mSelectedPosition = INVALID_POSITION;
    long mSelectedRowId = INVALID_ROW_ID;
    int mNextSelectedPosition = INVALID_POSITION;
    long mNextSelectedRowId = INVALID_ROW_ID;
    int mOldSelectedPosition = INVALID_POSITION;
    long mOldSelectedRowId = INVALID_ROW_ID;
    boolean mDataChanged;

    /** Set when the next layout must find the synced item again; mSyncMode says which one. */
    boolean mNeedSync = false;
    int mSyncMode;
    int mSyncPosition;
    /** The id to sync to: a horizontal list keeps it in mSyncColumnId, a vertical one in mSyncRowId. */
    long mSyncRowId = INVALID_ROW_ID;
    long mSyncColumnId = INVALID_ROW_ID;
    int mSyncHeight;
    int mSyncWidth;
    /** Offset of the item placed by a specific or sync layout. */
    int mSpecificTop;
    int mSpecificLeft;
    private int mLayoutHeight;
    private int mLayoutWidth;

    boolean mInLayout = false;
    boolean mBlockLayoutRequests = false;

    OnItemClickListener mOnItemClickListener;
    OnItemLongClickListener mOnItemLongClickListener;
    OnItemSelectedListener mOnItemSelectedListener;
    private SelectionNotifier mSelectionNotifier;
    private View mEmptyView;

    public HtcAdapterView2(Context context) {
        this(context, null, 0);
    }

    public HtcAdapterView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.orientation}, defStyle, 0);
        mHorizontalStyle = a.getInt(0, 0) == 0;
        a.recycle();
    }

    /**
     * True for a horizontal list; fixed at construction by android:orientation.
     */
    boolean isHorizontalStyle() {
        return mHorizontalStyle;
    }

    public interface OnItemClickListener {
        void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView2<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(HtcAdapterView2<?> parent, View view, int position, long id);

        void onNothingSelected(HtcAdapterView2<?> parent);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Also makes the view long-clickable, which a long press needs before it is checked for.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (!isLongClickable()) {
            setLongClickable(true);
        }
        mOnItemLongClickListener = listener;
    }

    public final OnItemLongClickListener getOnItemLongClickListener() {
        return mOnItemLongClickListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    /**
     * Calls the item-click listener, if any, with the click sound; true when there was one.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public int getSelectedItemPosition() {
        return mNextSelectedPosition;
    }

    public long getSelectedItemId() {
        return mNextSelectedRowId;
    }

    public Object getSelectedItem() {
        T adapter = getAdapter();
        int selection = getSelectedItemPosition();
        if (adapter != null && adapter.getCount() > 0 && selection >= 0) {
            return adapter.getItem(selection);
        }
        return null;
    }

    public int getCount() {
        return mItemCount;
    }

    /**
     * The adapter position of the item that holds view, or INVALID_POSITION.
     */
    public int getPositionForView(View view) {
        View listItem = view;
        try {
            View v;
            while (!(v = (View) listItem.getParent()).equals(this)) {
                listItem = v;
            }
        } catch (ClassCastException e) {
            return INVALID_POSITION;
        } catch (NullPointerException e) {
            return INVALID_POSITION;
        }
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).equals(listItem)) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        return (adapter == null || position < 0) ? null : adapter.getItem(position);
    }

    public long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        return (adapter == null || position < 0) ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    /**
     * Shown instead of the list while the adapter is missing or empty.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        final T adapter = getAdapter();
        updateEmptyStatus(adapter == null || adapter.isEmpty());
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    protected boolean isInFilterMode() {
        return false;
    }

    void checkFocus() {
        final T adapter = getAdapter();
        final boolean empty = adapter == null || adapter.getCount() == 0;
        final boolean focusable = !empty || isInFilterMode();
        super.setFocusableInTouchMode(focusable);
        super.setFocusable(focusable);
        if (mEmptyView != null) {
            updateEmptyStatus(adapter == null || adapter.isEmpty());
        }
    }

    private void updateEmptyStatus(boolean empty) {
        if (isInFilterMode()) {
            empty = false;
        }
        if (empty && mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        } else {
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tells the item-selected listener when the selection moved since the last call; later, if
     * a layout is under way.
     */
    void checkSelectionChanged() {
        if ((mSelectedPosition != mOldSelectedPosition) || (mSelectedRowId != mOldSelectedRowId)) {
            if (mOnItemSelectedListener != null) {
                if (mInLayout || mBlockLayoutRequests) {
                    if (mSelectionNotifier == null) {
                        mSelectionNotifier = new SelectionNotifier();
                    }
                    post(mSelectionNotifier);
                } else {
                    fireOnSelected();
                }
            }
            mOldSelectedPosition = mSelectedPosition;
            mOldSelectedRowId = mSelectedRowId;
        }
    }

    private void fireOnSelected() {
        if (mOnItemSelectedListener == null) {
            return;
        }
        int selection = getSelectedItemPosition();
        if (selection >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), selection, getAdapter().getItemId(selection));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }

    private class SelectionNotifier implements Runnable {
        public void run() {
            if (mDataChanged) {
                // The data changed again: wait for the layout that follows.
                if (getAdapter() != null) {
                    post(this);
                }
            } else {
                fireOnSelected();
            }
        }
    }

    /**
     * Searches outward from mSyncPosition for the item with the sync id, for at most 100 ms.
     */
    int findSyncPosition() {
        final int count = mItemCount;
        final T adapter = getAdapter();
        final long idToMatch = isHorizontalStyle() ? mSyncColumnId : mSyncRowId;
        if (count == 0 || adapter == null || idToMatch == INVALID_ROW_ID) {
            return INVALID_POSITION;
        }
        int seed = Math.min(count - 1, Math.max(0, mSyncPosition));
        final long endTime = SystemClock.uptimeMillis() + SYNC_MAX_DURATION_MILLIS;
        int first = seed;
        int last = seed;
        boolean next = false;
        while (SystemClock.uptimeMillis() <= endTime) {
            if (adapter.getItemId(seed) == idToMatch) {
                return seed;
            }
            final boolean hitLast = last == count - 1;
            final boolean hitFirst = first == 0;
            if (hitLast && hitFirst) {
                break;
            }
            if (hitFirst || (next && !hitLast)) {
                last++;
                seed = last;
                next = false;
            } else {
                first--;
                seed = first;
                next = true;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * The position itself when it is in range, else INVALID_POSITION.
     */
    int lookForSelectablePosition(int position, boolean lookDown) {
        return (position >= 0 && position < mItemCount) ? position : INVALID_POSITION;
    }

    void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        mSelectedRowId = getItemIdAtPosition(position);
    }

    void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
        mNextSelectedRowId = getItemIdAtPosition(position);
        if (mNeedSync && mSyncMode == SYNC_SELECTED_POSITION && position >= 0) {
            mSyncPosition = position;
            setSyncId(mNextSelectedRowId);
        }
    }

    private void setSyncId(long id) {
        if (isHorizontalStyle()) {
            mSyncColumnId = id;
        } else {
            mSyncRowId = id;
        }
    }

    /**
     * Remembers the selected item, or else the first visible one, with its offset, so that the
     * next layout can put it back in place.
     */
    void rememberSyncState() {
        if (getChildCount() <= 0) {
            return;
        }
        mNeedSync = true;
        mSyncHeight = mLayoutHeight;
        mSyncWidth = mLayoutWidth;
        final View v;
        if (mSelectedPosition >= 0) {
            v = getChildAt(mSelectedPosition - mFirstPosition);
            setSyncId(mNextSelectedRowId);
            mSyncPosition = mNextSelectedPosition;
            mSyncMode = SYNC_SELECTED_POSITION;
        } else {
            v = getChildAt(0);
            final T adapter = getAdapter();
            setSyncId(adapter != null && mFirstPosition >= 0 && mFirstPosition < adapter.getCount()
                    ? adapter.getItemId(mFirstPosition) : INVALID_ROW_ID);
            mSyncPosition = mFirstPosition;
            mSyncMode = SYNC_FIRST_POSITION;
        }
        if (v != null) {
            if (isHorizontalStyle()) {
                mSpecificLeft = v.getLeft();
            } else {
                mSpecificTop = v.getTop();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mLayoutHeight = getHeight();
        mLayoutWidth = getWidth();
    }

    /**
     * Only this view saves its state: recycled item views may share ids.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Watches the adapter: a change re-reads the count and remembers where the list was; an
     * invalidation clears the selection. Both ask for a new layout. A change while no adapter is
     * set (a header or footer added after setAdapter(null)) waits for the next setAdapter.
     */
    class AdapterDataSetObserver extends android.database.DataSetObserver {
        private Parcelable mInstanceState = null;

        @Override
        public void onChanged() {
            if (getAdapter() == null) {
                return;
            }
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = getAdapter().getCount();
            if (getAdapter().hasStableIds() && mInstanceState != null && mOldItemCount == 0 && mItemCount > 0) {
                onRestoreInstanceState(mInstanceState);
                mInstanceState = null;
            } else {
                rememberSyncState();
            }
            checkFocus();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            if (getAdapter().hasStableIds()) {
                mInstanceState = onSaveInstanceState();
            }
            mOldItemCount = mItemCount;
            mItemCount = 0;
            mSelectedPosition = INVALID_POSITION;
            mSelectedRowId = INVALID_ROW_ID;
            mNextSelectedPosition = INVALID_POSITION;
            mNextSelectedRowId = INVALID_ROW_ID;
            mNeedSync = false;
            checkFocus();
            requestLayout();
        }

        public void clearSavedState() {
            mInstanceState = null;
        }
    }

    /**
     * The menu info of an item's context menu.
     */
    public static class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public View targetView;
        public int position;
        public long id;

        public AdapterContextMenuInfo(View targetView, int position, long id) {
            this.targetView = targetView;
            this.position = position;
            this.id = id;
        }
    }
}
