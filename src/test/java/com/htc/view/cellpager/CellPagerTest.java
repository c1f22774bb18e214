/*
 * Drives CellPager, its CellLayout pages, CellItem and CellTray inside a Robolectric activity
 * whose main looper the tests run by hand. A typical test sets a provider and idles so the pager
 * builds and lays out its pages. It then feeds touch events, paging calls or data changes, and
 * idles for a fixed stretch of looper time so scroll and snap animations settle before it asserts.
 * RecordingProvider logs clicks, long clicks, notifications and destroyed pages so tests can
 * compare whole call sequences as strings. KeyPager opens the paging steps to the tests.
 */
package com.htc.view.cellpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.htc.view.viewpager.HtcViewPager;
import com.htc.widget.OnPullDownListener;
import com.htc.widget.RefreshGestureDetector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CellPagerTest {
    /**
     * Rebuilt in setUp for each test, so no pager outlives its test.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so content views
        // get attached to a window.
        controller = Robolectric.buildActivity(Activity.class).setup();
        // Gives the window focus before any view is shown.
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock, such as
     * layout passes and posted runnables.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by ms and runs whatever falls due on the way, which lets timed
     * scrolls and animations finish.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Makes the view the activity's content and idles once, so sizes and positions are valid when
     * the test reads them.
     */
    private <T extends View> T show(T view) {
        activity.setContentView(view);
        idle();
        return view;
    }

    /** Records the provider calls; pages come from the presets. */
    static class RecordingProvider extends CellPager.DefaultProvider {
        /**
         * Page count reported to the pager; tests change it before notifyDataSetChanged to grow or
         * shrink the adapter.
         */
        int pages = 2;
        /**
         * Returned from onCellLongClicked and left false, so a long press is not consumed and
         * falls through to the context menu.
         */
        boolean longClickHandled;
        /**
         * Entries such as "click 0 2", "long 0 2" and "notify" in call order; tests compare the
         * whole list through toString.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Page indexes passed to onLayoutDestroyed, in call order.
         */
        final List<Integer> destroyed = new ArrayList<Integer>();

        RecordingProvider(Activity activity) {
            super(activity);
        }

        @Override
        public int getPageCount() {
            return pages;
        }

        @Override
        public void onCellClicked(int page, int cell, View view) {
            calls.add("click " + page + " " + cell);
        }

        @Override
        public boolean onCellLongClicked(int page, int cell, View view) {
            calls.add("long " + page + " " + cell);
            return longClickHandled;
        }

        @Override
        public void onNotifyDataSetChanged() {
            calls.add("notify");
        }

        @Override
        public void onLayoutDestroyed(int page, CellLayout layout) {
            destroyed.add(page);
            // Calls through so the default behaviour still runs after the page is recorded.
            super.onLayoutDestroyed(page, layout);
        }
    }

    /**
     * Single-pointer event with no meta state: down is the gesture's start time and at is this
     * event's time, both in uptime millis.
     */
    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /**
     * Relies on the pager's children being its CellLayout pages in page order.
     */
    private static CellLayout page(CellPager pager, int index) {
        return (CellLayout) pager.getChildAt(index);
    }

    @Test
    public void providerPagesAreCellLayoutsBuiltFromTheirLayoutInfo() {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();

        // The default provider supplies two pages, and both are built as children straight away.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        CellLayout first = page(pager, 0);
        // The first page has one child per cell of its layout info, four here.
        assertEquals(4, first.getChildCount());
        View cell = first.getCell(3);
        // The default provider's cell 3 is a FrameLayout carrying CellLayout.LayoutParams that
        // give its grid placement.
        assertTrue(cell instanceof FrameLayout);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) cell.getLayoutParams();
        // Preset 0: cell 3 fills the two bottom rows.
        assertEquals(0, lp.cellX);
        assertEquals(2, lp.cellY);
        assertEquals(3, lp.cellHSpan);
        assertEquals(2, lp.cellVSpan);
        // Pages are stacked vertically, one pager height apart.
        assertEquals(pager.getHeight(), page(pager, 1).getTop());
    }

    @Test
    public void setCurrentItemSettlesOnThePageAndTellsTheListeners() {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();
        final List<String> heard = new ArrayList<String>();
        pager.setOnPageChangeListener(new HtcViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int pixels) {
            }

            public void onPageSelected(int position) {
                heard.add("selected " + position);
            }

            public void onPageScrollStateChanged(int state) {
                heard.add("state " + state);
            }
        });

        // Animated move; 700 ms of looper time is enough for the scroll to finish.
        pager.setCurrentItem(1);
        idleFor(700);

        assertEquals(1, pager.getCurrentItem());
        // Pages stack vertically, so page 1 sits one pager height down and settling there leaves
        // scrollY equal to the height.
        assertEquals(pager.getHeight(), pager.getScrollY());
        // onPageScrolled is ignored. The expected order is one state change before the selection
        // and one after it, ending in state 0 once the scroll is over.
        assertEquals("[state 2, selected 1, state 0]", heard.toString());
    }

    /**
     * Exposes pageNext and pageLast to the tests; each returns whether a move to another page was
     * started.
     */
    static class KeyPager extends CellPager {
        KeyPager(Activity activity) {
            super(activity);
        }

        boolean next() {
            return pageNext();
        }

        boolean last() {
            return pageLast();
        }
    }

    @Test
    public void pageNextAndPageLastStopAtTheEnds() {
        KeyPager pager = show(new KeyPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();

        // Page 0 has no page before it, so pageLast declines.
        assertFalse(pager.last());
        assertTrue(pager.next());
        idleFor(700);
        assertEquals(1, pager.getCurrentItem());
        // Page 1 is the last of the two default pages, so pageNext declines.
        assertFalse(pager.next());
        assertTrue(pager.last());
        idleFor(700);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void swipeAlongTheAxisMovesToTheNextPage() {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();
        // Ten moves 10 ms apart lift the finger 30 px each, 300 px upward in 100 ms, and release
        // at y = 100. Moving content up in a vertical pager advances to the next page.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, 400));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 400 - 30 * i));
        }
        pager.dispatchTouchEvent(event(t, t + 110, MotionEvent.ACTION_UP, x, 100));
        idleFor(700);

        assertEquals(1, pager.getCurrentItem());
        assertEquals(pager.getHeight(), pager.getScrollY());
    }

    @Test
    public void tapClicksTheCellAndAnUnhandledLongPressOpensTheContextMenu() {
        CellPager pager = show(new CellPager(activity));
        RecordingProvider provider = new RecordingProvider(activity);
        pager.setProvider(provider);
        idle();
        // Aims at the centre of page 0's first child container, in pager coordinates.
        View container = page(pager, 0).getChildAt(0);
        float x = container.getLeft() + container.getWidth() / 2f;
        float y = container.getTop() + container.getHeight() / 2f;
        final ContextMenu.ContextMenuInfo[] menuInfo = new ContextMenu.ContextMenuInfo[1];
        page(pager, 0).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuInfo[0] = info;
                menu.add("item");
            }
        });

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        pager.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, x, y));
        // Idling well past any tap delay lets the click callback run before the log is checked.
        idleFor(1000);
        // Maps the touched cell back to its provider index instead of assuming it is cell 0.
        int cell = page(pager, 0).getCellIndex(page(pager, 0).getCellAt(0));
        assertEquals("[click 0 " + cell + "]", provider.calls.toString());

        t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        // Holding past the long-press timeout fires the long click. RecordingProvider returns
        // false, so the page goes on to build its context menu.
        idleFor(ViewConfiguration.getLongPressTimeout() + 300);
        pager.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
        idleFor(1000);
        assertEquals("[click 0 " + cell + ", long 0 " + cell + "]", provider.calls.toString());
        // The menu info handed to the page's listener names the pressed cell in its position
        // field.
        assertTrue(menuInfo[0] instanceof CellLayout.ProviderContextMenuInfo);
        assertEquals(cell, ((CellLayout.ProviderContextMenuInfo) menuInfo[0]).position);
    }

    @Test
    public void pullDownOnTheFirstPageMovesItSnapsBackAndReachesTheRefreshDetector() throws Exception {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();
        final int[] refreshes = new int[1];
        pager.setRefreshGestureDetector(new RefreshGestureDetector(activity, new OnPullDownListener() {
            public void onPullDownFinish() {
                refreshes[0]++;
            }
        }));
        // Paging slop is the distance a finger must travel before the pager treats the move as a
        // drag.
        int slop = ViewConfiguration.get(activity).getScaledPagingTouchSlop();
        CellLayout first = page(pager, 0);
        // mAnimateOffset is a private field of CellLayout's superclass, so it is read by
        // reflection.
        java.lang.reflect.Field offset = first.getClass().getSuperclass().getDeclaredField("mAnimateOffset");
        offset.setAccessible(true);

        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        // A single downward move of slop + 180 px on the first page, where there is no page above
        // to scroll to.
        pager.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100 + slop + 180));
        // The page is offset by minus the whole travel over 360; with a slop of 16 px that would
        // be -(180 + 16) / 360 ≈ -0.544. The pager itself must not scroll.
        assertEquals(-(180f + slop) / 360f, (Float) offset.get(first), 0.001f);
        assertEquals(0, pager.getScrollY());

        pager.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, 100, 100 + slop + 180));
        idleFor(1000);
        // After release and a second of looper time, the offset has animated back to zero, the
        // pager is still on page 0, and the detector has reported one finished pull.
        assertEquals(0f, (Float) offset.get(first), 0f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void notifyDataSetChangedRebuildsThePagesButWaitsForAScrollToEnd() {
        CellPager pager = show(new CellPager(activity));
        RecordingProvider provider = new RecordingProvider(activity);
        pager.setProvider(provider);
        idle();
        CellLayout oldFirst = page(pager, 0);

        provider.pages = 3;
        // With the pager idle the rebuild happens at once: three pages, one notify callback, and
        // the old first page detached.
        pager.notifyDataSetChanged();
        idle();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("[notify]", provider.calls.toString());
        assertTrue(pager.indexOfChild(oldFirst) < 0);

        // A drag is under way: the refresh waits until the pager is idle again.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        // DOWN followed by a 100 px move puts the pager into a drag, so the next change must be
        // deferred.
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, 300));
        pager.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_MOVE, x, 200));
        provider.pages = 1;
        pager.notifyDataSetChanged();
        // The page count is unchanged while the drag is under way.
        assertEquals(3, pager.getAdapter().getCount());
        pager.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_UP, x, 200));
        // Once the finger lifts and the scroll settles, the deferred refresh runs: one page, page
        // 0 current, and a second notify logged.
        idleFor(1000);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("[notify, notify]", provider.calls.toString());
    }

    @Test
    public void providerIsSetOnceAndReplacingItRebuildsFromTheFirstPage() {
        CellPager pager = show(new CellPager(activity));
        RecordingProvider provider = new RecordingProvider(activity);
        pager.setProvider(provider);
        idle();
        // Jumps without animation so page 1 is current at once.
        pager.setCurrentItem(1, false);
        CellLayout first = page(pager, 0);

        // Setting the same provider again is expected to change nothing: the same page views stay
        // and the current item is kept.
        pager.setProvider(provider);
        idle();
        assertSame(first, page(pager, 0));
        assertEquals(1, pager.getCurrentItem());

        RecordingProvider other = new RecordingProvider(activity);
        other.pages = 3;
        pager.setProvider(other);
        idle();
        // The old provider is told its pages are gone; the new one is not.
        assertEquals("[0, 1]", provider.destroyed.toString());
        assertEquals("[]", other.destroyed.toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // The old first page is no longer a child after the new provider rebuilt the pages.
        assertTrue(pager.indexOfChild(first) < 0);
        // The pager builds its own adapter from the provider; setting one directly is expected to
        // throw.
        try {
            pager.setAdapter(pager.getAdapter());
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void pagerSettingsReachExistingAndLaterPages() {
        CellPager pager = show(new CellPager(activity));
        RecordingProvider provider = new RecordingProvider(activity);
        pager.setProvider(provider);
        idle();

        // Gap, scrolling cache and orientation are applied to the pages that already exist.
        pager.setGap(7);
        pager.setScrollingCacheType(CellPager.CACHE_TYPE_ALWAYS);
        // Orientation 0 lays the pages side by side, so page 1 starts one pager width to the right
        // instead of one height down.
        pager.setOrientation(0);
        idle();
        assertEquals(7, page(pager, 0).getGap());
        // CACHE_TYPE_ALWAYS gives the cell views a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, page(pager, 0).getCellAt(0).getLayerType());
        assertEquals(pager.getWidth(), page(pager, 1).getLeft());

        // Pages built after the settings changed must get the same gap.
        provider.pages = 3;
        pager.notifyDataSetChanged();
        idle();
        assertEquals(7, page(pager, 1).getGap());
        // Switching the cache off removes the layer immediately, with no idle in between.
        pager.setScrollingCacheType(CellPager.CACHE_TYPE_NONE);
        assertEquals(View.LAYER_TYPE_NONE, page(pager, 0).getCellAt(0).getLayerType());
    }

    @Test
    public void savedStateRestoresTheCurrentPage() {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity));
        idle();
        pager.setCurrentItem(1, false);
        // State is saved while page 1 is current.
        android.os.Parcelable state = pager.onSaveInstanceState();

        CellPager restored = show(new CellPager(activity));
        restored.setProvider(new CellPager.DefaultProvider(activity));
        idle();
        // Restored after the new pager has its provider and has laid out, then idled so the move
        // to page 1 is applied.
        restored.onRestoreInstanceState(state);
        idle();
        assertEquals(1, restored.getCurrentItem());
        assertEquals(restored.getHeight(), restored.getScrollY());
    }

    @Test
    public void layoutInfoPresetsHaveTheirGridsAndAreBounded() {
        int[] size = CellPager.LayoutInfo.getLayoutInfo(0).getTemplate().getSize();
        assertEquals("[3, 4, 4, 2]", java.util.Arrays.toString(size));
        // Presets run from 0 to 41; -1 and 42 fall outside the range and must throw
        // IllegalStateException.
        assertNotNull(CellPager.LayoutInfo.getLayoutInfo(41).getTemplate());
        for (int bad : new int[] {-1, 42}) {
            try {
                CellPager.LayoutInfo.getLayoutInfo(bad);
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        try {
            // A constructor call whose arguments do not fit together is rejected with
            // IllegalStateException.
            new CellPager.LayoutInfo(0, 2, 2, 2, new int[1][], new int[1][]);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void customGridPagesPlaceEachCellAtItsRect() {
        CellPager pager = show(new CellPager(activity));
        pager.setProvider(new CellPager.DefaultProvider(activity) {
            @Override
            public CellPager.LayoutInfo onCreateLayoutInfo(int page) {
                // A 2x2 grid given as {x, y, hSpan, vSpan} per cell: one full-width cell on top
                // and two halves below, so cell 2 covers column 1 of row 1.
                return new CellPager.LayoutInfo(2, 2, new int[][] {{0, 0, 2, 1}, {0, 1, 1, 1}, {1, 1, 1, 1}});
            }
        });
        idle();
        CellLayout first = page(pager, 0);
        assertEquals(3, first.getChildCount());
        assertEquals(2, ((CellLayout.LayoutParams) first.getCell(0).getLayoutParams()).cellHSpan);
        assertSame(first.getCell(2), first.getCellAt(1, 1));
    }

    @Test
    public void cellLayoutSplitsItsSizeByTheTemplateAndHitTestsGridPositions() {
        CellLayout layout = new CellLayout(activity);
        // Each row lists the cell index in each column. Cell 0 covers columns 0-1 of row 0 and
        // cell 1 covers column 2 of row 0. Cell 2 covers column 0 of row 1, and cell 3 covers
        // columns 1-2 of row 1.
        layout.setTemplate(new CellLayout.Template(new int[][] {{0, 0, 1}, {2, 3, 3}}));
        View[] cells = new View[4];
        for (int i = 0; i < 4; i++) {
            cells[i] = new View(activity);
            // Each add must succeed for an index the template defines.
            assertTrue(layout.addViewToCellLayout(cells[i], i));
        }
        int gap = layout.getGap();
        layout.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 1200);

        // With a 10 px gap: column = (720 - 20) / 3 = 233. Cell 0 is then 2 * 233 + 10 = 476 wide,
        // cell 1 starts at 2 * 243 = 486 and takes the remaining 234, and each row is (1200 - 10)
        // / 2 = 595 high.
        int column = (720 - 2 * gap) / 3;
        // Cells sit inside containers; indexOfCell gives the container's child index, and
        // getChildAt(x, y) returns the container at a grid slot.
        View container1 = layout.getChildAt(layout.indexOfCell(cells[1]));
        // Two gaps between three columns; the last column takes the remainder.
        assertEquals(2 * column + gap, layout.getChildAt(layout.indexOfCell(cells[0])).getWidth());
        assertEquals(2 * (column + gap), container1.getLeft());
        assertEquals(720 - 2 * (column + gap), container1.getWidth());
        assertEquals((1200 - gap) / 2, container1.getHeight());
        assertEquals(column, layout.getChildAt(layout.indexOfCell(cells[2])).getWidth());
        assertSame(layout.getChildAt(layout.indexOfCell(cells[0])), layout.getChildAt(1, 0));
        assertSame(cells[3], layout.getCellAt(2, 1));
        // Column 3 lies outside the three-column grid, so no container is found there.
        assertEquals(null, layout.getChildAt(3, 0));
        assertEquals(2, layout.getCellIndex(cells[2]));
        assertSame(cells[1], layout.getCell(1));
    }

    @Test
    public void cellItemLaysOutItsRegionsForItsSectionType() {
        CellLayout layout = new CellLayout(activity);
        layout.setGridSize(3, 2, 3, 2);
        CellItem item = new CellItem(activity);
        // The item gets explicit layout params spanning two columns and one row instead of a
        // template slot.
        layout.addViewToCellLayout(item, -1, new CellLayout.LayoutParams(0, 0, 2, 1, 0, 0, 2, 1));
        item.setSectionType(CellItem.SectionType.TEXT_IMAGE);
        TextView text = (TextView) item.getView(CellItem.Region.PRIMARY_TEXT);
        text.setText("x");
        layout.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 600);

        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getWidth() > 0);
        assertTrue(text.getBottom() <= item.getHeight());
        // For this section type, child 2 must be visible at the item's full width and child 4
        // hidden.
        View feedLayer = item.getChildAt(2);
        assertEquals(View.VISIBLE, feedLayer.getVisibility());
        assertEquals(item.getWidth(), feedLayer.getWidth());
        assertEquals(View.INVISIBLE, item.getChildAt(4).getVisibility());
    }

    @Test
    public void cellTrayArrowsFollowThePage() {
        CellTray tray = show(new CellTray(activity));
        // With the indicator on, tray children 0 and 2 are the back and forward arrows on either
        // side of the pager.
        tray.setShowIndicator(true);
        tray.getPager().setProvider(new CellPager.DefaultProvider(activity));
        idle();
        View left = tray.getChildAt(0);
        View right = tray.getChildAt(2);
        // On page 0 there is nothing to go back to, so just the forward arrow shows.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        tray.getPager().setCurrentItem(1);
        idleFor(700);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        // A data refresh keeps the page and its arrows.
        tray.getPager().notifyDataSetChanged();
        idle();
        assertEquals(1, tray.getPager().getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        tray.setShowIndicator(false);
        // Hiding the indicator takes the arrows out of layout (GONE), not just out of sight.
        assertEquals(View.GONE, left.getVisibility());
    }

    @Test
    public void aTrayInflatedVerticalLaysItsPagerAndArrowsOutVertically() {
        // Built from an attribute set, as inflation would build it, with a vertical orientation.
        CellTray tray = new CellTray(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        assertEquals(CellTray.ORIENTATION_VERTICAL, tray.getOrientation());
        assertEquals(CellTray.ORIENTATION_VERTICAL, tray.getPager().getOrientation());
        // In vertical mode the arrow's width matches its parent.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, tray.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void assetIdsAreDrawablesOfTheResourcePackage() {
        // Each id in both asset lists must resolve to a drawable in the activity's resources.
        for (int id : CellPager.getFeedAssetId()) {
            assertNotNull(activity.getDrawable(id));
        }
        for (int id : CellPager.getSenseTVAssetId()) {
            assertNotNull(activity.getDrawable(id));
        }
    }
}
