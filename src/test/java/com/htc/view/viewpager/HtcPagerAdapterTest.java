/*
 * Checks HtcPagerAdapter's defaults using a minimal two-page subclass. A registered
 * DataSetObserver hears notifyDataSetChanged until it is unregistered. Pages have no title, the
 * title-strategy flag stays false, and any object keeps its position.
 */
package com.htc.view.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.DataSetObserver;
import android.view.View;
import org.junit.Test;

public class HtcPagerAdapterTest {

    static class Pages extends HtcPagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view is its own key, so a view matches only the identical object.
            return view == object;
        }
    }

    @Test
    public void observersHearChangesAndTheDefaultTitleIsNone() {
        Pages pages = new Pages();
        final int[] changes = new int[1];
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        pages.registerDataSetObserver(observer);
        pages.notifyDataSetChanged();
        pages.unregisterDataSetObserver(observer);
        pages.notifyDataSetChanged();
        // Only the notification made while the observer was registered is counted.
        assertEquals(1, changes[0]);

        assertNull(pages.getPageTitle(0));
        assertFalse(pages.mPageTitleStrategyImplemented);
        assertEquals(HtcPagerAdapter.POSITION_UNCHANGED, pages.getItemPosition(new Object()));
    }
}
