/*
 * Turns a cursor of tab rows into the carousel's tab bar. Each row supplies a tag, a name
 * resource, an optional alternative name, a removable flag and count text. The title, count and
 * removability lookups all share one cursor: they move it to the requested row, then read columns
 * whose indices are resolved lazily on first use. Content views come from the host's tab specs and
 * are cached by position. That cache is cleared on every data-set change or invalidation, after
 * which the adapter reattaches itself to the host's tab widget and reselects a tab by tag.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SimpleCursorAdapter;

import com.htc.fragment.content.NotifyingAsyncQueryHandler;
import com.htc.view.tabbar.TabBar;

import java.lang.ref.WeakReference;

public class CarouselContentAdapter extends SimpleCursorAdapter implements TabBar.TabAdapter
{
    private boolean isCarMode = false;

    private WeakReference<NotifyingAsyncQueryHandler> mQueryHandler;
    private int mTaskTagIndex = -1;
    private int mTaskNameIndex;
    private int mIsRemovableIndex;
    private int mCountTextIndex;
    private int mCountTextVisibleIndex;
    /**
     * Stays -1 until getColumnIndices succeeds, so every reader checks this field to decide
     * whether the indices still need resolving.
     */
    private int mAlternativeNameIndex = -1;

    private String mTaskTag = null;
    Resources eresources = null;
    private CarouselHost mHost;

    private CarouselModel mModel;
    /**
     * Views are cached by adapter position rather than reused through convertView, so each
     * position keeps the same view until the cache is cleared.
     */
    private final SparseArray<View> mContentRecycler;
    public CarouselContentAdapter(Context context,
            NotifyingAsyncQueryHandler handler, CarouselHost host, CarouselModel model, boolean isCarMode)
    {
        // Layout 0 and empty from/to arrays mean the superclass binds no columns itself, and the
        // cursor stays null until changeCursor supplies one.
        super(context, 0, null, new String[0], new int[0], FLAG_AUTO_REQUERY);
        mContentRecycler = new SparseArray<View>();
        // Held weakly, so getHandler returns null once nothing else keeps the handler alive.
        mQueryHandler = new WeakReference<NotifyingAsyncQueryHandler>(handler);
        mHost = host;
        mModel = model;
        this.isCarMode = isCarMode;
    }

    private void clearCache()
    {
        mContentRecycler.clear();
    }

    /**
     * A null cursor leaves every index unchanged, so the -1 sentinel survives and the next caller
     * retries; a missing column throws IllegalArgumentException instead.
     */
    private void getColumnIndices(Cursor cursor)
    {
        if (cursor != null)
        {
            mTaskTagIndex = cursor.getColumnIndexOrThrow("task_tag");
            mTaskNameIndex = cursor.getColumnIndexOrThrow("task_name");
            mIsRemovableIndex = cursor.getColumnIndexOrThrow("is_removable");
            mCountTextIndex = cursor.getColumnIndexOrThrow("count_text");
            mCountTextVisibleIndex = cursor.getColumnIndexOrThrow("count_text_visible");
            mAlternativeNameIndex = cursor.getColumnIndexOrThrow("alternative_name");
        }
    }

    @Override
    public void changeCursor(Cursor cursor)
    {
        // The model is only told about non-null cursors, so swapping in null leaves it holding the
        // previous data.
        super.changeCursor(cursor);
        if (cursor != null)
        {
            mModel.changeCursor(cursor);
        }
    }

    public NotifyingAsyncQueryHandler getHandler()
    {
        return mQueryHandler.get();
    }

    @Override
    public int getPageCount(int position)
    {
        if (mAlternativeNameIndex == -1)
        {
            getColumnIndices(getCursor());
        }

        if (getCursor().getPosition() != position)
        {
            if (!getCursor().moveToPosition(position))
            {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }

        // A zero visibility flag yields 0 whatever the text; otherwise "99+" maps to 100, "7" to
        // 7, and null or unparsable text such as "abc" to 0.
        int cv = getCursor().getInt(mCountTextVisibleIndex);
        String text = null;
        if (cv != 0)
        {
            text = getCursor().getString(mCountTextIndex);
        }
        else
        {
            return 0;
        }
        if (text != null)
        {
            if ("99+".equals(text))
            {
                return 100;
            }
            else
            {
                try
                {
                    return Integer.parseInt(text);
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
        String text = null;
        if (mAlternativeNameIndex == -1)
        {
            getColumnIndices(getCursor());
        }

        if (getCursor().getPosition() != position)
        {
            if (!getCursor().moveToPosition(position))
            {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }

        // The alternative name wins; only when it is null is task_name used as a resource name.
        text = getCursor().getString(mAlternativeNameIndex);

        if (text == null)
        {
            // eresources, when set, overrides the context's resources for the lookup.
            Resources res = eresources;
            if (res == null)
            {
                res = mContext.getResources();
            }
            text = getCursor().getString(mTaskNameIndex);
            // No default type or package is passed, so the task_name column has to hold a fully
            // qualified resource name.
            int i = res.getIdentifier(text, null, null);
            text = res.getString(i);
        }
        if (text == null)
        {
            text = "N/A";
        }
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cursor is always repositioned here because newView reads the tag from the current
        // row.
        if (!getCursor().moveToPosition(position))
        {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v = mContentRecycler.get(position);
        if (v == null)
        {
            // The context argument is unused by newView, so null is passed; a null result means
            // the host has no tab spec for the row's tag and is returned unchanged.
            v = newView(null, getCursor(), parent);
            if (v == null)
            {
                return null;
            }
            else
            {
                mContentRecycler.put(position, v);
            }
        }

        // Cached views come from tab specs and may carry other layout params, so they are given
        // Gallery params filling the parent.
        if (!(v.getLayoutParams() instanceof Gallery.LayoutParams))
        {
            v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Every view returned here is treated as a CarouselTabContainer, and one with more than
        // one child is switched to its content view before display.
        if (((CarouselTabContainer) v).getChildCount() > 1)
            ((CarouselTabContainer) v).switchToContentView();

        return v;
    }

    @Override
    public boolean isAutomotiveMode()
    {
        return isCarMode;
    }

    public boolean isTabRemovable(int position)
    {
        if (mAlternativeNameIndex == -1)
        {
            getColumnIndices(getCursor());
        }

        if (getCursor().getPosition() != position)
        {
            if (!getCursor().moveToPosition(position))
            {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }

        int intBoolean = getCursor().getInt(mIsRemovableIndex);
        if (intBoolean != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the tag of the cursor's current row, remembers it in mTaskTag and returns the matching
     * tab spec's cached view, or null when no spec exists.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        if (mAlternativeNameIndex == -1)
        {
            getColumnIndices(cursor);
        }

        mTaskTag = cursor.getString(mTaskTagIndex);
        CarouselHost.TabSpec tab = mHost.getTabSpec(mTaskTag);
        if (tab == null)
            return null;

        return tab.getCacheView();
    }

    @Override
    public void notifyDataSetChanged()
    {
        CarouselUtil.CCLog.w("+ent Adapter.notifyDataSetChanged");
        // The cache is cleared first so no view cached under an old position is reused, and the
        // model sees the new cursor before the tab widget is rebound.
        clearCache();
        if (getCursor() != null)
        {
            mModel.notifyDataSetChanged(getCursor());
        }

        super.notifyDataSetChanged();
        mHost.mTabWidget.setAdapter(this);
        // After a change, the host's backed-up tag is restored as the current tab.
        mHost.setCurrentTabByTag(mHost.getBackUpCurrentTag());
        CarouselUtil.CCLog.w("-ext Adapter.notifyDataSetChanged");
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        CarouselUtil.CCLog.w("+ent Adapter.notifyDataSetInvalidated");
        super.notifyDataSetInvalidated();
        clearCache();
        mHost.mTabWidget.setAdapter(this);
        // After invalidation, the current tab tag rather than the backup is reselected.
        mHost.setCurrentTabByTag(mHost.getCurrentTabTag());
        CarouselUtil.CCLog.w("-ext Adapter.notifyDataSetInvalidated");
    }
}
