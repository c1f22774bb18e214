/*
 * Presents one flat range of positions: the header views first, then the wrapped adapter's items,
 * then the footer views. Each position-based method subtracts the header count. Positions inside
 * the wrapped range go to the adapter, and those before or after it are looked up in the header or
 * footer list. The header and footer lists are kept as given. The all-selectable flag derived from
 * them is recomputed only when the adapter is built and when a fixed view is removed through it. A
 * null adapter counts as zero items.
 */
package com.htc.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Wraps a list adapter with the fixed header views before its items and the footer views after
 * them. A fixed view is enabled when its FixedViewInfo is selectable.
 */
public class HtcHeaderViewListAdapter2 implements WrapperListAdapter, Filterable {
    /**
     * May be null; every method that reaches it either checks for null first or only calls it for
     * positions inside a range that is empty when there is no adapter.
     */
    private final ListAdapter mAdapter;
    private final ArrayList<HtcListViewCore2.FixedViewInfo> mHeaderViewInfos;
    private final ArrayList<HtcListViewCore2.FixedViewInfo> mFooterViewInfos;
    /**
     * Decided once from the adapter's type; instanceof is false for null, so a missing adapter is
     * never filterable.
     */
    private final boolean mIsFilterable;
    /**
     * Cached answer for areAllItemsEnabled: true only when every header and footer info is
     * selectable, and empty lists count as all selectable.
     */
    private boolean mAreAllFixedViewsSelectable;

    public HtcHeaderViewListAdapter2(ArrayList<HtcListViewCore2.FixedViewInfo> headerViewInfos,
            ArrayList<HtcListViewCore2.FixedViewInfo> footerViewInfos, ListAdapter adapter) {
        mAdapter = adapter;
        mIsFilterable = adapter instanceof Filterable;
        // A list passed in is kept rather than copied, so removals through this adapter also
        // change the caller's list.
        mHeaderViewInfos = headerViewInfos != null ? headerViewInfos : new ArrayList<HtcListViewCore2.FixedViewInfo>();
        mFooterViewInfos = footerViewInfos != null ? footerViewInfos : new ArrayList<HtcListViewCore2.FixedViewInfo>();
        mAreAllFixedViewsSelectable = areAllListInfosSelectable(mHeaderViewInfos) && areAllListInfosSelectable(mFooterViewInfos);
    }

    public int getHeadersCount() {
        return mHeaderViewInfos.size();
    }

    public int getFootersCount() {
        return mFooterViewInfos.size();
    }

    @Override
    public boolean isEmpty() {
        // Only the wrapped items count here: headers and footers on their own still leave the
        // adapter empty.
        return mAdapter == null || mAdapter.isEmpty();
    }

    private static boolean areAllListInfosSelectable(ArrayList<HtcListViewCore2.FixedViewInfo> infos) {
        for (HtcListViewCore2.FixedViewInfo info : infos) {
            if (!info.isSelectable) {
                return false;
            }
        }
        return true;
    }

    public boolean removeHeader(View v) {
        return removeFixedView(mHeaderViewInfos, v);
    }

    public boolean removeFooter(View v) {
        return removeFixedView(mFooterViewInfos, v);
    }

    private boolean removeFixedView(ArrayList<HtcListViewCore2.FixedViewInfo> infos, View v) {
        // Compares views by identity and removes only the first info holding the view; when the
        // view is not in this list, nothing changes and false is returned.
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).view == v) {
                infos.remove(i);
                // Removing an unselectable view can turn the cached flag back to true, so both
                // lists are checked again.
                mAreAllFixedViewsSelectable = areAllListInfosSelectable(mHeaderViewInfos) && areAllListInfosSelectable(mFooterViewInfos);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // Example: 2 headers, 5 items and 1 footer give 8 positions, numbered 0 to 7.
        return getHeadersCount() + getFootersCount() + (mAdapter != null ? mAdapter.getCount() : 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAreAllFixedViewsSelectable && (mAdapter == null || mAdapter.areAllItemsEnabled());
    }

    /** The wrapped position of position, or -1 for a header; a footer gives a position past the items. */
    private int adjusted(int position) {
        return position - getHeadersCount();
    }

    private int adapterCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // With 2 headers, 5 items and 1 footer: position 1 gives -1 and header 1; position 4 gives
        // 2 and adapter item 2; position 7 gives 5, which is past the 5 items, so footer 0.
        final int adjPosition = adjusted(position);
        if (adjPosition < 0) {
            return mHeaderViewInfos.get(position).isSelectable;
        }
        if (adjPosition < adapterCount()) {
            return mAdapter.isEnabled(adjPosition);
        }
        return mFooterViewInfos.get(adjPosition - adapterCount()).isSelectable;
    }

    @Override
    public Object getItem(int position) {
        final int adjPosition = adjusted(position);
        if (adjPosition < 0) {
            return mHeaderViewInfos.get(position).data;
        }
        if (adjPosition < adapterCount()) {
            return mAdapter.getItem(adjPosition);
        }
        return mFooterViewInfos.get(adjPosition - adapterCount()).data;
    }

    @Override
    public long getItemId(int position) {
        final int adjPosition = adjusted(position);
        // Headers and footers have no id and report -1.
        if (adjPosition >= 0 && adjPosition < adapterCount()) {
            return mAdapter.getItemId(adjPosition);
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter != null && mAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int adjPosition = adjusted(position);
        if (adjPosition < 0) {
            return mHeaderViewInfos.get(position).view;
        }
        if (adjPosition < adapterCount()) {
            return mAdapter.getView(adjPosition, convertView, parent);
        }
        return mFooterViewInfos.get(adjPosition - adapterCount()).view;
    }

    @Override
    public int getItemViewType(int position) {
        final int adjPosition = adjusted(position);
        if (adjPosition >= 0 && adjPosition < adapterCount()) {
            return mAdapter.getItemViewType(adjPosition);
        }
        // Every header and footer reports the shared header-or-footer type instead of a type from
        // the wrapped adapter.
        return HtcAdapterView2.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
    }

    @Override
    public int getViewTypeCount() {
        // Only the wrapped adapter's types are counted; with no adapter there is still one type.
        return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers reach only the wrapped adapter, so removing a header or footer here sends them
        // no change notice.
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public Filter getFilter() {
        return mIsFilterable ? ((Filterable) mAdapter).getFilter() : null;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }
}
