/*
 * Exercises HtcListViewCore2 and the HBouncingListView and HtcExpandableListView types in a
 * Robolectric activity themed with the library theme. Tests feed touch and key events directly and
 * run the paused main looper by hand. Items builds CheckedTextViews of ITEM px along the list's
 * axis, with ids taken from their text, so an item's position and id diverge once items are
 * inserted before it. show places a list in a FrameLayout at a fixed size, 480x100 horizontal or
 * 200x450 vertical, so with dividers removed five items are at least partly visible.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HtcListViewCore2Test {
    /**
     * Extent of each adapter item along the list's axis, in px.
     */
    static final int ITEM = 100;

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Themed as an app sets the library's theme on its activities.
        controller = Robolectric.buildActivity(Activity.class);
        // Set before setup() so the activity and every list built later resolve their attributes
        // from the library theme.
        controller.get().setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        controller.setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Items of ITEM px along the list's axis, with stable ids. */
    static class Items extends BaseAdapter {
        /**
         * Backing strings "item0", "item1", ...; tests insert into it directly and then notify or
         * restore.
         */
        final List<String> items = new ArrayList<String>();
        final boolean horizontal;
        /**
         * Counts views built from scratch, so tests can see that scrolled-off views are reused.
         */
        int created;

        Items(int count, boolean horizontal) {
            this.horizontal = horizontal;
            for (int i = 0; i < count; i++) {
                items.add("item" + i);
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The id is the number after "item", so "item3" keeps id 3 at whatever position it
            // moves to.
            return Integer.parseInt(items.get(position).substring(4));
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when one is given; only new views add to created.
            CheckedTextView view = (CheckedTextView) convertView;
            if (view == null) {
                created++;
                view = new CheckedTextView(parent.getContext());
                // Fixed ITEM extent along the axis and full size across it.
                view.setLayoutParams(horizontal
                        ? new HtcAbsListView2.LayoutParams(ITEM, ViewGroup.LayoutParams.MATCH_PARENT)
                        : new HtcAbsListView2.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM));
            }
            view.setText(items.get(position));
            return view;
        }
    }

    /**
     * Selects the vertical orientation; lists built without it are horizontal.
     */
    private AttributeSet vertical() {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build();
    }

    /**
     * Gives the list an exact size inside a FrameLayout and idles so it lays out its first
     * children.
     */
    private <T extends HtcListViewCore2> T show(T list, int width, int height) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        idle();
        return list;
    }

    /**
     * No divider, so item n starts at n * ITEM along the axis.
     */
    private HtcListViewCore2 horizontalList(int count) {
        HtcListViewCore2 list = new HtcListViewCore2(activity);
        list.setDivider(null);
        list.setAdapter(new Items(count, true));
        return show(list, 480, 100);
    }

    private HtcListViewCore2 verticalList(int count) {
        HtcListViewCore2 list = new HtcListViewCore2(activity, vertical());
        list.setDivider(null);
        list.setAdapter(new Items(count, false));
        return show(list, 200, 450);
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /** Drags the list by dx, dy in ten steps of 10 ms and lifts the finger. */
    private static void drag(View view, float x, float y, float dx, float dy, boolean lift) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 10; i++) {
            // Positions are interpolated linearly; dx = -300 moves 30 px per step.
            view.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10));
        }
        // Leaving the finger down lets a test inspect the list in mid-drag.
        if (lift) {
            view.dispatchTouchEvent(event(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy));
        }
    }

    /**
     * Taps the centre of child, in list coordinates, with a 20 ms press that stays below the
     * long-press timeout.
     */
    private static void tap(View view, View child) {
        long t = SystemClock.uptimeMillis();
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void horizontalAndVerticalStylesLayOutOnlyTheVisibleItemsAlongTheirAxis() {
        HtcListViewCore2 horizontal = horizontalList(100);
        assertTrue(horizontal.isHorizontalStyle());
        assertEquals(0, horizontal.getFirstVisiblePosition());
        // 480 px holds items 0 to 3 and part of item 4.
        assertEquals(4, horizontal.getLastVisiblePosition());
        assertEquals(ITEM, horizontal.getChildAt(1).getLeft());
        // Across the axis, items start at the list's edge.
        assertEquals(0, horizontal.getChildAt(1).getTop());

        HtcListViewCore2 vertical = verticalList(100);
        assertFalse(vertical.isHorizontalStyle());
        assertEquals(4, vertical.getLastVisiblePosition());
        assertEquals(ITEM, vertical.getChildAt(1).getTop());
        assertEquals(0, vertical.getChildAt(1).getLeft());
    }

    @Test
    public void dividersSpaceTheItems() {
        HtcListViewCore2 list = new HtcListViewCore2(activity);
        list.setDivider(new android.graphics.drawable.ColorDrawable(0xFF888888));
        list.setDividerWidth(10);
        list.setAdapter(new Items(100, true));
        show(list, 480, 100);
        // A 10 px divider sits between items, so item 1 starts at 100 + 10 = 110. Horizontal lists
        // use the divider width and vertical lists the divider height.
        assertEquals(ITEM + 10, list.getChildAt(1).getLeft());

        HtcListViewCore2 vertical = new HtcListViewCore2(activity, vertical());
        vertical.setDivider(new android.graphics.drawable.ColorDrawable(0xFF888888));
        vertical.setDividerHeight(6);
        vertical.setAdapter(new Items(100, false));
        show(vertical, 200, 450);
        assertEquals(ITEM + 6, vertical.getChildAt(1).getTop());
    }

    @Test
    public void flingScrollsRecyclesViewsAndReportsScrollStates() {
        HtcListViewCore2 list = horizontalList(100);
        Items adapter = (Items) list.getAdapter();
        final List<Integer> states = new ArrayList<Integer>();
        list.setOnScrollListener(new HtcAbsListView2.OnScrollListener() {
            public void onScroll(HtcAbsListView2 view, int first, int visible, int total) {
            }

            public void onScrollStateChanged(HtcAbsListView2 view, int state) {
                states.add(state);
            }
        });

        // A 300 px leftward drag in 100 ms, released while still moving, so the list keeps going
        // after the finger lifts.
        drag(list, 400, 50, -300, 0, true);
        idleFor(3000);

        // The drag alone would put item 3 first (300 / 100), so a larger first position means the
        // motion carried on after release.
        assertTrue(list.getFirstVisiblePosition() > 3);
        // Expects the state sequence 1, 2, then 0 once scrolling stops.
        assertEquals("[1, 2, 0]", states.toString());
        // Scrolling past many items while building fewer than 15 views shows that views are
        // recycled.
        assertTrue(adapter.created < 15);
    }

    @Test
    public void tapClicksTheItemAndChecksItInMultipleChoiceMode() {
        HtcListViewCore2 list = horizontalList(100);
        // Mode 2 allows several checked items, and a tap toggles the tapped one.
        list.setChoiceMode(2);
        final List<String> clicks = new ArrayList<String>();
        list.setOnItemClickListener(new HtcAdapterView2.OnItemClickListener() {
            public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id) {
                clicks.add(position + " " + ((TextView) view).getText());
            }
        });

        tap(list, list.getChildAt(2));
        idleFor(500);
        assertEquals("[2 item2]", clicks.toString());
        assertTrue(list.isItemChecked(2));
        tap(list, list.getChildAt(2));
        idleFor(500);
        assertFalse(list.isItemChecked(2));

        // Mode 1 keeps a single checked item, so checking item 1 unchecks item 3.
        list.setChoiceMode(1);
        list.setItemChecked(3, true);
        list.setItemChecked(1, true);
        // Idle so the visible children's checked state is refreshed before it is read.
        idle();
        assertEquals(1, list.getCheckedItemPosition());
        assertTrue(((CheckedTextView) list.getChildAt(1)).isChecked());
        assertFalse(((CheckedTextView) list.getChildAt(3)).isChecked());
    }

    @Test
    public void longPressGoesToTheListenerOrElseOpensTheContextMenu() {
        HtcListViewCore2 list = horizontalList(100);
        final List<Integer> longClicks = new ArrayList<Integer>();
        // Flipped between the two presses to make the listener consume or decline the long press.
        final boolean[] handled = {true};
        list.setOnItemLongClickListener(new HtcAdapterView2.OnItemLongClickListener() {
            public boolean onItemLongClick(HtcAdapterView2<?> parent, View view, int position, long id) {
                longClicks.add(position);
                return handled[0];
            }
        });
        final ContextMenu.ContextMenuInfo[] menuInfo = new ContextMenu.ContextMenuInfo[1];
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuInfo[0] = info;
                menu.add("item");
            }
        });

        View child = list.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, child.getLeft() + 50, 50));
        // Waiting past the long-press timeout before lifting makes this a long press.
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, child.getLeft() + 50, 50));
        assertEquals("[1]", longClicks.toString());
        // A long press the listener handled builds no context menu.
        assertEquals(null, menuInfo[0]);

        handled[0] = false;
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, child.getLeft() + 50, 50));
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, child.getLeft() + 50, 50));
        // When declined, the long press falls through to the context menu, whose
        // AdapterContextMenuInfo carries the pressed position.
        assertEquals(1, ((HtcAdapterView2.AdapterContextMenuInfo) menuInfo[0]).position);
    }

    /** Out of touch mode, as after a key press. */
    static class KeyList extends HtcListViewCore2 {
        KeyList(Activity activity, AttributeSet attrs) {
            super(activity, attrs);
        }

        @Override
        public boolean isInTouchMode() {
            // Forcing false lets arrow keys show and move a selection as they would after a key
            // press.
            return false;
        }
    }

    @Test
    public void arrowKeysMoveTheSelectionAndEnterClicksIt() {
        KeyList list = new KeyList(activity, null);
        list.setDivider(null);
        list.setAdapter(new Items(100, true));
        show(list, 480, 100);
        // The list needs focus to receive the key events.
        list.requestFocus();
        final List<Integer> clicks = new ArrayList<Integer>();
        list.setOnItemClickListener(new HtcAdapterView2.OnItemClickListener() {
            public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id) {
                clicks.add(position);
            }
        });
        assertEquals(0, list.getSelectedItemPosition());

        list.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        list.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        list.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Right, right, left moves the selection 0 -> 1 -> 2 -> 1.
        assertEquals(1, list.getSelectedItemPosition());
        // Up and down are not the axis of a horizontal list.
        assertFalse(list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));

        // Enter is pressed and released, and the click is delivered once the looper idles.
        list.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("[1]", clicks.toString());
    }

    @Test
    public void headersAndFootersWrapTheAdapter() {
        HtcListViewCore2 list = new HtcListViewCore2(activity);
        list.setDivider(null);
        TextView header = new TextView(activity);
        header.setLayoutParams(new HtcAbsListView2.LayoutParams(50, 100));
        TextView footer = new TextView(activity);
        // Removed before any adapter is set, they leave nothing behind.
        list.addHeaderView(header);
        list.addFooterView(footer);
        list.removeHeaderView(header);
        list.removeFooterView(footer);
        // Both lists are empty again after the removals.
        assertEquals(0, list.getHeaderViewsCount() + list.getFooterViewsCount());
        list.addHeaderView(header);
        list.addFooterView(footer);
        list.setAdapter(new Items(3, true));
        show(list, 480, 100);

        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // The count includes header and footer: 1 + 3 + 1 = 5.
        assertEquals(5, list.getCount());
        assertSame(header, list.getChildAt(0));
        // The 50 px header pushes item 0 to x = 50.
        assertEquals(50, list.getChildAt(1).getLeft());
        assertSame(footer, list.getChildAt(4));

        // Removing the header after the adapter is set rewraps the data, so item 0 becomes the
        // first child.
        assertTrue(list.removeHeaderView(header));
        idle();
        assertEquals(4, list.getCount());
        assertEquals("item0", ((TextView) list.getChildAt(0)).getText());
    }

    @Test
    public void themedListsStartWithoutAnAdapterSoHeadersAndExpandableAdaptersCanBeSet() {
        HtcListViewCore2 list = new HtcListViewCore2(activity);
        // A themed list starts with no adapter, so headers can still be added before one is set.
        assertNull(list.getAdapter());
        TextView header = new TextView(activity);
        list.addHeaderView(header);
        list.setAdapter(new Items(3, true));
        assertEquals(4, list.getCount());

        HtcExpandableListView expandable = new HtcExpandableListView(activity);
        List<Map<String, String>> groups = List.of(Map.of("name", "group"));
        List<List<Map<String, String>>> children = List.of(List.of(Map.of("name", "child")));
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        expandable.setAdapter(new SimpleExpandableListAdapter(activity, groups,
                android.R.layout.simple_expandable_list_item_1, from, to, children,
                android.R.layout.simple_list_item_1, from, to));
        activity.setContentView(expandable);
        idle();
        assertTrue(expandable.expandGroup(0));
        // Expanding group 0 shows its one child under it: 1 + 1 = 2 rows.
        assertEquals(2, expandable.getCount());
    }

    @Test
    public void aFooterAddedWithoutAnAdapterShowsOnceOneIsSet() {
        HtcListViewCore2 list = horizontalList(3);
        // Clearing the adapter first checks that a footer added with none set is kept for the next
        // adapter.
        list.setAdapter(null);
        TextView footer = new TextView(activity);
        list.addFooterView(footer);
        assertEquals(1, list.getFooterViewsCount());

        list.setAdapter(new Items(3, true));
        idle();
        assertEquals(4, list.getCount());
        assertSame(footer, list.getChildAt(3));
    }

    @Test
    public void setSelectionFromLeftAndTopPlaceTheItem() {
        HtcListViewCore2 list = horizontalList(100);
        // Brings item 50 to the start with no offset.
        list.setSelectionFromLeft(50, 0);
        idle();
        assertEquals(50, list.getFirstVisiblePosition());

        HtcListViewCore2 vertical = verticalList(100);
        // Puts item 30 20 px below the top; its child index is its position minus the first
        // visible position.
        vertical.setSelectionFromTop(30, 20);
        idle();
        View item30 = vertical.getChildAt(30 - vertical.getFirstVisiblePosition());
        assertEquals("item30", ((TextView) item30).getText());
        assertEquals(20, item30.getTop());
    }

    @Test
    public void aDataChangeKeepsTheFirstItemAtItsOffset() {
        HtcListViewCore2 list = horizontalList(100);
        list.setSelectionFromLeft(20, 30);
        idle();
        Items adapter = (Items) list.getAdapter();
        // Appending an item and notifying must not move the items already shown: item 20 stays at
        // x = 30.
        adapter.items.add("item100");
        adapter.notifyDataSetChanged();
        idle();

        View item20 = list.getChildAt(20 - list.getFirstVisiblePosition());
        assertEquals("item20", ((TextView) item20).getText());
        assertEquals(30, item20.getLeft());
        assertEquals(101, list.getCount());
    }

    @Test
    public void savedStateRestoresThePositionAndCheckedItems() {
        HtcListViewCore2 list = horizontalList(100);
        list.setId(7);
        list.setChoiceMode(2);
        list.setItemChecked(4, true);
        list.setSelectionFromLeft(10, 0);
        idle();
        Parcelable state = list.onSaveInstanceState();

        HtcListViewCore2 restored = new HtcListViewCore2(activity);
        restored.setDivider(null);
        restored.setChoiceMode(2);
        restored.setAdapter(new Items(100, true));
        // State is restored before the first layout, so that layout starts at the saved position
        // and checked items.
        restored.onRestoreInstanceState(state);
        show(restored, 480, 100);

        assertEquals(10, restored.getFirstVisiblePosition());
        assertTrue(restored.isItemChecked(4));
    }

    @Test
    public void aRestoredSelectionFollowsItsIdToItsNewPosition() {
        KeyList list = new KeyList(activity, null);
        list.setDivider(null);
        list.setAdapter(new Items(100, true));
        show(list, 480, 100);
        for (int i = 0; i < 3; i++) {
            list.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(3, list.getSelectedItemPosition());
        Parcelable state = list.onSaveInstanceState();

        KeyList restored = new KeyList(activity, null);
        restored.setDivider(null);
        Items adapter = new Items(100, true);
        // Two items inserted at the front shift "item3" from position 3 to 5. Its stable id 3 is
        // unchanged, so the restored selection follows it there.
        adapter.items.add(0, "item200");
        adapter.items.add(0, "item201");
        restored.setAdapter(adapter);
        restored.onRestoreInstanceState(state);
        show(restored, 480, 100);

        assertEquals(5, restored.getSelectedItemPosition());
        assertEquals("item3", restored.getSelectedItem());
    }

    @Test
    public void textFilterNarrowsAFilterableAdapter() {
        HBouncingListView list = new HBouncingListView(activity);
        list.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"apple", "banana", "apricot", "cherry"}));
        show(list, 480, 100);
        // ArrayAdapter filters on a background thread, so the loop polls up to 50 times, sleeping
        // 10 ms and idling each time, until the two "ap" matches remain.
        list.setFilterText("ap");
        for (int i = 0; i < 50 && list.getCount() != 2; i++) {
            SystemClock.sleep(10);
            idle();
        }
        assertEquals(2, list.getCount());
    }

    @Test
    public void bouncingListIsDraggedPastItsStartAndSpringsBack() {
        HBouncingListView list = new HBouncingListView(activity);
        list.setDivider(null);
        list.setAdapter(new Items(100, true));
        show(list, 480, 100);
        list.setBouncingEnabled(true);

        // A 200 px rightward drag from the start with the finger held down.
        drag(list, 100, 50, 200, 0, false);
        // Item 0 is pulled right of its rest position, which only bouncing allows, while the first
        // position stays 0.
        int pulled = list.getChildAt(0).getLeft();
        assertTrue("pulled " + pulled, pulled > 0);
        assertEquals(0, list.getFirstVisiblePosition());

        long t = SystemClock.uptimeMillis();
        // Lifting the finger and idling for two seconds lets the list spring back to its start.
        list.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_UP, 300, 50));
        idleFor(2000);
        assertEquals(0, list.getChildAt(0).getLeft());

        // Without bouncing the start is a hard edge.
        list.setBouncingEnabled(false);
        drag(list, 100, 50, 200, 0, true);
        idleFor(2000);
        // With bouncing off, the same drag leaves item 0 at its rest position.
        assertEquals(0, list.getChildAt(0).getLeft());
    }
}
