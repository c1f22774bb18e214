package com.htc.view.tabbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Builds the tab views of a tab strip from its adapter: the title, and the badge count after it
 * ("99+" above 99). The titles shown are kept by tab position.
 */
public class TabBarBuilder {
    private final Context mContext;
    private final SparseArray<CharSequence> mTabTitleRecycler = new SparseArray<CharSequence>();

    public TabBarBuilder(Context context) {
        mContext = context;
    }

    /**
     * The tab view for position; its text colour follows the selected state.
     */
    public TextView buildTab(TabBar.TabAdapter adapter, int position) {
        CharSequence title = adapter.getPageTitle(position);
        String text = title == null ? "" : title.toString();
        mTabTitleRecycler.put(position, text);
        int count = adapter.getPageCount(position);
        if (count > 0) {
            text = text + " " + (count > 99 ? "99+" : Integer.toString(count));
        }
        TextView tab = new TextView(mContext);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.isAutomotiveMode() ? 20 : 14);
        tab.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                new int[] {TabBarUtils.color.overlay(mContext), 0xFF808080}));
        return tab;
    }

    /** Forgets the titles, before the tabs are built again. */
    public void clear() {
        mTabTitleRecycler.clear();
    }

    /** The titles shown, keyed by tab position. */
    public SparseArray<CharSequence> getTabTitleRecycler() {
        return mTabTitleRecycler;
    }
}
