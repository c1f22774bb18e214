/*
 * Backs the tab reorder screen by copying the cursor's tab rows into an in-memory TabInfo list.
 * Moves and visibility toggles only change that list. changeCursor and reset rebuild it from the
 * cursor, discarding unsaved edits. onExit either writes the list back through the model or resets
 * it, then leaves the carousel's edit mode. mCheckedItemsCount tracks how many tabs are visible so
 * the last visible tab cannot be hidden. Queries are started with token 900, which onExit cancels
 * before finishing.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.htc.fragment.content.NotifyingAsyncQueryHandler;
import com.htc.view.tabbar.TabReorderFragment;
import com.htc.widget.HtcCompoundButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarouselReorderAdapter extends SimpleCursorAdapter implements TabReorderFragment.TabReorderAdapter
{
    private static boolean ENABLE_ORDER_DEBUG = false;
    private Uri mUri = null;
    private int mIdIndex;
    private int mTaskTagIndex = -1;
    private int mTaskNameIndex;
    private int mTaskOrderIndex;
    private int mIsHostIndex;
    private int mIsRemovableIndex;
    private int mCountTextIndex;
    private int mCountTextVisibleIndex;
    /**
     * Stays -1 until getColumnIndices succeeds; update uses it to decide whether the indices still
     * need resolving.
     */
    private int mAlternativeNameIndex = -1;   
    private boolean isCarMode = false;
    private WeakReference<NotifyingAsyncQueryHandler> mQueryHandler;
    private CarouselModel mModel;

    Resources eresources = null;

    /**
     * Count of visible entries in items, recomputed by update and adjusted by onVisibilityChanged.
     */
    private int mCheckedItemsCount;
    private CarouselFragment mCarousel;

    /**
     * A single toast is reused, so repeated warnings replace its text instead of queuing new
     * toasts.
     */
    private Toast mCurrentToast = null;

    class TabInfo
    {
        int id;
        String tag;
        String name;
        String altName;
        String count;
        boolean isVisible;
        /**
         * Visibility as read from the cursor, passed to the model alongside the edited value on
         * write-back.
         */
        boolean isVisibleOrig;
        boolean isRemoveable;
        boolean isCountVisible;
        int order;

        @Override
        public String toString()
        {
            return "Tab: tag=" + tag + ", name=" + name + ", alt.=" + altName + ", count=" + count + ", order=" +
                    order + ", isVisible=" + isVisible + ", isRemoveable=" + isRemoveable + ", isCountVisible=" + isCountVisible;
        }
    }

    /**
     * Display order of the tabs, with visible entries kept ahead of hidden ones.
     */
    private ArrayList<TabInfo> items = new ArrayList<TabInfo>();
    private Context mContext;

    public CarouselReorderAdapter(Context context,
            NotifyingAsyncQueryHandler handler, CarouselModel model, Uri contentUri, CarouselFragment carousel, boolean isCarMode)
    {
        super(context, 0, null, new String[0], new int[0], FLAG_AUTO_REQUERY);
        mContext = context;
        mQueryHandler = new WeakReference<NotifyingAsyncQueryHandler>(handler);
        mModel = model;
        mUri = contentUri;
        mCarousel = carousel;
        this.isCarMode = isCarMode;
    }

    private void getColumnIndices(Cursor cursor)
    {
        if (cursor != null)
        {
            mIdIndex = cursor.getColumnIndexOrThrow("_id");
            mTaskTagIndex = cursor.getColumnIndexOrThrow("task_tag");
            mTaskNameIndex = cursor.getColumnIndexOrThrow("task_name");
            mTaskOrderIndex = cursor.getColumnIndexOrThrow("task_order");
            mIsHostIndex = cursor.getColumnIndexOrThrow("is_host");
            mIsRemovableIndex = cursor.getColumnIndexOrThrow("is_removable");
            mCountTextIndex = cursor.getColumnIndexOrThrow("count_text");
            mCountTextVisibleIndex = cursor.getColumnIndexOrThrow("count_text_visible");
            mAlternativeNameIndex = cursor.getColumnIndexOrThrow("alternative_name");
        }
    }

    private void update(Cursor cursor)
    {
        if (cursor == null)
        {
            items.clear();
            return;
        }
        if (mAlternativeNameIndex == -1)
        {
            // Reads getCursor rather than the argument; changeCursor calls super first, so both
            // are the same cursor.
            getColumnIndices(getCursor());
        }

        // create the tab list
        Resources res = eresources;
        if (res == null)
        {
            res = mContext.getResources();
        }

        items.clear();
        TabInfo info;
        mCheckedItemsCount = 0;
        cursor.moveToFirst();
        // An empty cursor skips the loop; otherwise the loop ends through the return once
        // moveToNext runs past the last row.
        while (cursor.getCount() > 0)
        {
            info = new TabInfo();
            info.id = cursor.getInt(mIdIndex);
            info.tag = cursor.getString(mTaskTagIndex);
            // The name column must hold a fully qualified resource name, because getIdentifier
            // gets no default type or package.
            info.name = res.getString(res.getIdentifier(cursor.getString(mTaskNameIndex), null, null));
            info.altName = cursor.getString(mAlternativeNameIndex);
            info.count = cursor.getString(mCountTextIndex);
            info.order = cursor.getInt(mTaskOrderIndex);
            info.isVisible = cursor.getInt(mIsHostIndex) != 0;
            info.isRemoveable = cursor.getInt(mIsRemovableIndex) != 0;
            info.isCountVisible = cursor.getInt(mCountTextVisibleIndex) != 0;
            info.isVisibleOrig = info.isVisible;

            // keep visible tabs grouped in front of the hidden ones
            if (info.isVisible && !(items.size() == 0) && !items.get(items.size() - 1).isVisible)
            {
                // Example: with items [A visible, B hidden], a visible C scans down from index 0,
                // finds A and is inserted at 1, giving [A, C, B]; with only hidden items it goes
                // to index 0.
                if (items.get(0).isVisible)
                {
                    for (int i = items.size() - 2; i >= 0; i--)
                    {
                        if (items.get(i).isVisible)
                        {
                            items.add(i + 1, info);
                            break;
                        }
                    }
                }
                else
                {
                    items.add(0, info);
                }
            }
            else
            {
                items.add(info);
            }
            if (info.isVisible)
                mCheckedItemsCount++;

            if (!cursor.moveToNext())
                return;
        }
    }

    @Override
    public void changeCursor(Cursor cursor)
    {
        // super runs first so getCursor already returns the new cursor when update resolves column
        // indices.
        super.changeCursor(cursor);
        update(cursor);
    }

    public NotifyingAsyncQueryHandler getHandler()
    {
        return mQueryHandler.get();
    }

    @Override
    public int getPageCount(int position)
    {
        // An out-of-range position throws IndexOutOfBoundsException from the list; the null check
        // only catches null entries.
        TabInfo info = items.get(position);
        if (info == null)
        {
            throw new IllegalStateException("couldn't get TabInfo at position " + position);
        }

        // isCountVisible is not consulted here: "99+" becomes 100, numeric text its value, and
        // anything else 0.
        String text = info.count;
        if (text != null)
        {
            if ("99+".equals(info.count))
            {
                return 100;
            }
            else
            {
                try
                {
                    return Integer.parseInt(info.count);
                }
                catch (Exception e)
                {
                }
            }
        }

        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        TabInfo info = items.get(position);
        if (info == null)
        {
            throw new IllegalStateException("couldn't get TabInfo at position " + position);
        }

        return (info.altName == null) ? info.name : info.altName;
    }    

    /**
     * Matches the resolved display name, not the tag or the alternative name, and returns the
     * first match or -1.
     */
    public int getTabPosition(String name)
    {
        final int cnt = items.size();
        if (cnt > 0)
        {
            for (int i = 0; i < cnt; i++)
            {
                if (items.get(i).name.equals(name))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public boolean isAutomotiveMode()
    {
        return isCarMode;
    }

    @Override
    public boolean isRemoveable(int position)
    {
        TabInfo info = items.get(position);
        if (info == null)
        {
            throw new IllegalStateException("couldn't get TabInfo at position " + position);
        }

        return info.isRemoveable;
    }

    @Override
    public boolean isVisible(int position)
    {
        TabInfo info = items.get(position);
        if (info == null)
        {
            throw new IllegalStateException("couldn't get TabInfo at position " + position);
        }

        return info.isVisible;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Changes pass through only when the cursor is null or its row count differs from the list
        // size, so same-size updates leave in-progress edits untouched; when they do pass, reset
        // rebuilds the list and drops the edits.
        if (getCursor() == null || getCursor().getCount() != items.size())
        {
            super.notifyDataSetChanged();
            this.reset();
        }
    }

    public boolean onCheckedChanged(HtcCompoundButton buttonView, boolean isChecked, int position)
    {
        if (!isChecked)
        {
            // Unchecking at positions 0 or 1 is refused with a toast; unchecking at position 2
            // shows a different toast but is allowed, and checking is always allowed.
            if (position <= 1)
            {
                if (mCurrentToast == null)
                    mCurrentToast = Toast.makeText(mContext, 33817044, Toast.LENGTH_LONG);
                else
                    mCurrentToast.setText(33817044);
                mCurrentToast.show();
                return false;
            }
            else if (position == 2)
            {
                if (mCurrentToast == null)
                    mCurrentToast = Toast.makeText(mContext, 33816768, Toast.LENGTH_LONG);
                else
                    mCurrentToast.setText(33816768);
                mCurrentToast.show();
            }
        }
        return true;
    }

    @Override
    public void onExit(boolean saveChanges)
    {
        // Any pending query with token 900 is cancelled first, so a late result cannot overwrite
        // the list during write-back or reset.
        getHandler().cancelOperation(900);
        if (saveChanges)
        {
            writeBack();
        }
        else
        {
            reset();
        }

        mCarousel.exitEditMode();
    }

    @Override
    public void onMove(int from, int to)
    {
        // Removal happens before insertion, so the target index refers to the shortened list:
        // moving 0 to 2 in [A, B, C] gives [B, C, A].
        TabInfo tab = items.remove(from);
        items.add(to, tab);
        // Calls the superclass directly so the row-count filter in notifyDataSetChanged does not
        // discard the move.
        super.notifyDataSetChanged();
    }

    public void onResume()
    {
        if (getCursor() == null)
        {
            // With no cursor yet, starts the first query, sorted by task_order; with a cursor, any
            // unsaved edits are dropped by rebuilding the list.
            getHandler().startQuery(900, null, mUri, null, null, null, "task_order");
        }
        else
        {
            reset();
        }
    }

    @Override
    public boolean onVisibilityChanged(int position, boolean visible)
    {
        TabInfo info = items.get(position);
        if (info == null)
        {
            throw new IllegalStateException("couldn't get TabInfo at position " + position);
        }

        if (!visible)
        {
            // Hiding is refused when at most one tab is visible, and warned about but allowed when
            // exactly two are; e.g. hiding one of three visible tabs leaves the count at 2.
            if (mCheckedItemsCount <= 1)
            {
                if (mCurrentToast == null)
                    mCurrentToast = Toast.makeText(mContext, 33817044, Toast.LENGTH_LONG);
                else
                    mCurrentToast.setText(33817044);
                mCurrentToast.show();
                return false;
            }
            else if (mCheckedItemsCount == 2)
            {
                if (mCurrentToast == null)
                    mCurrentToast = Toast.makeText(mContext, 33816768, Toast.LENGTH_LONG);
                else
                    mCurrentToast.setText(33816768);
                mCurrentToast.show();
            }
        }

        info.isVisible = visible;
        mCheckedItemsCount = mCheckedItemsCount + (visible ? 1 : -1);
        return true;
    }

    void reset()
    {
        update(getCursor());
    }

    public void writeBack()
    {
        // Orders are renumbered 1-based in list order, so [B, C, A] are written as 1, 2, 3, all
        // between startUpdate and endUpdate.
        int order = 1;

        mModel.startUpdate ();

        for (TabInfo tab : items)
        {
            tab.order = order++;
            mModel.setOrderAndVisibility (getHandler(), tab.tag, tab.id, tab.order, tab.isVisible, tab.isVisibleOrig);
        }

        mModel.endUpdate ();
    }
}
