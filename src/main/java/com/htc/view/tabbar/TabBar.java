package com.htc.view.tabbar;

import android.database.DataSetObserver;

/**
 * The tab strip's contract with the adapter that feeds it.
 */
public class TabBar {

    /**
     * What a tab strip asks of its adapter: the tabs, their titles and badge counts.
     */
    public interface TabAdapter {
        /** The number of tabs. */
        int getCount();

        /** The title of the tab at position. */
        CharSequence getPageTitle(int position);

        /** The badge count of the tab at position: 0 for none, 100 for "99+". */
        int getPageCount(int position);

        /** True when the tabs are sized for car mode. */
        boolean isAutomotiveMode();

        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);
    }
}
