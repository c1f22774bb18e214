package com.htc.view.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.view.tabbar.TabBar;

/**
 * HtcPagerAdapter class provides the pages to be shown
 * by a {@link HtcViewPager}.  HtcPagerAdapter is more specialized than 
 * {@link android.widget.Adapter} and providing the specific needs to an HtcViewPager.
 *
 * @see HtcViewPager
 */
public abstract class HtcPagerAdapter implements TabBar.TabAdapter {

    /**
     * Indicates that the position of a particular item in the adapter has not changed
     * since the last call to {@link #getItemPosition(Object)}.
     */
    public static final int POSITION_UNCHANGED = -1;

    /**
     * Indicates that the position of a particular item in the adapter has changed
     * since the last call to {@link #getItemPosition(Object)} and the current
     * position cannot be determined.
     */
    public static final int POSITION_NONE = -2;

    /**
     * The observable is created with the adapter, so observers can register before any data is
     * supplied.
     */
    private DataSetObservable mObservable = new DataSetObservable();

    /**
     * Return the number of views available.
     */
    @Override
    public abstract int getCount();

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     * 
     * @param container The containing View in which the page will be shown.
     * @param position The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     * The default implementation returns null.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        // A subclass that shows pages must override this. The default adds nothing to the
        // container and hands back null as the page key.
        return null;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     * 
     * @param container The containing View from which the page will be removed.
     * @param position The page position to be removed.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Called to inform the adapter which item is currently considered to
     * be the primary page. The default implementation does nothing.
     *
     * @param container The containing View which is displaying this adapter's
     * page views.
     * @param position The position of the primary page.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Called when the a change in the shown pages is going to start being made.
     * @param container The containing View which is displaying this adapter's
     * page views.
     */
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Called when a change in the shown pages has been completed.  At this
     * point you must ensure that all of the pages have actually been added or
     * removed from the container as appropriate.
     * @param container The containing View which is displaying this adapter's
     * page views.
     */
    public void finishUpdate(ViewGroup container) {
    }

    /**
     * Return true if the {@link View} returned from
     * {@link #instantiateItem(ViewGroup, int)} is associated with the given
     * key object.
     * 
     * @param view The page {@link View}.
     * @param object The object that identifies the page.
     * @return Returns true if the View and the Object are associated with each
     * other.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Save any instance state associated with this adapter and its items that
     * should be reflected in its {@link View}.
     * 
     * @return Returns a Parcelable holding the view adapter's current instance
     * state.  The default implementation returns null.
     */
    public Parcelable saveState() {
        // A null result means there is no state to save. The default restoreState likewise ignores
        // whatever it is given.
        return null;
    }

    /**
     * Restore any instance state associated with this adapter and its items
     * that has previously been returned from
     * {@link #saveState}.
     * 
     * @param state The state to restore as returned by a prior call to
     * {@link #saveState}.
     * @param loader A ClassLoader that should be used to instantiate any
     * restored objects .
     */
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Hook for saving reordered page data. The default implementation does nothing.
     */
    public void saveReorderData(){
    }

    /**
     * When the data set for this view adapter is marked dirty because of a
     * call to {@link #notifyDataSetChanged()}, this method is invoked on each
     * displayed view.
     * 
     * The layout parameters of the {@link View} displayed in the HtcViewPager can be
     * modified and will be persisted if {@link #getItemPosition} returns
     * {@link #POSITION_UNCHANGED} when invoked with <var>object</var>.
     * 
     * @param object The {@link View} that has been changed in the data set.
     * @return Should return one of {@link #POSITION_NONE},
     *         {@link #POSITION_UNCHANGED}, or the new index position of the
     *         Object.
     */
    public int getItemPosition(Object object) {
        // Returning POSITION_UNCHANGED for every object keeps all displayed pages in place after
        // notifyDataSetChanged. A subclass that adds, removes or moves pages must override this to
        // return POSITION_NONE or the new index.
        return POSITION_UNCHANGED;
    }

    /**
     * This method should be called by the application if the data backing this
     * adapter has changed and associated views should update.
     */
    public void notifyDataSetChanged() {
        // Each registered observer gets onChanged. With no observers registered, this call does
        // nothing.
        mObservable.notifyChanged();
    }

    /**
     * Returns the width of the given page as a fraction of the pager's width.
     *
     * @return The page width; 1 by default.
     */
    public float getPageWidth(int position) {
        // The value is a fraction of the pager width. For example, 0.5 on a 1080-pixel-wide pager
        // gives a 540-pixel page, so two pages fit side by side.
        return 1.f;
    }


    /**
     * Registers an observer that is notified when the data set changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable rejects a null observer with IllegalArgumentException, and rejects one
        // already registered with IllegalStateException.
        mObservable.registerObserver(observer);
    }

    /**
     * Returns the page count for the given page; 0 by default.
     */
    @Override
    public int getPageCount(int page) {
        // Zero is the default for adapters that do not report a per-page count.
        return 0;
    }

    /**
     * Whether the adapter is in automotive mode; false by default.
     */
    @Override
    public boolean isAutomotiveMode() {
        return false;
    }

    /**
     * Returns the title of the given page. The default implementation returns
     * null and records that no title strategy is implemented.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // This flag starts true and is cleared only by this default body, so it stays true only
        // while a subclass overrides getPageTitle without calling super. Nothing in this class
        // sets it back to true.
        mPageTitleStrategyImplemented = false;
        return null;
    }

    /**
     * Unregisters an observer previously registered with
     * {@link #registerDataSetObserver(DataSetObserver)}.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Removing an observer that was never registered throws IllegalStateException.
        mObservable.unregisterObserver(observer);

    }

    // Cleared once the default getPageTitle implementation is called.
    boolean mPageTitleStrategyImplemented = true;
}
