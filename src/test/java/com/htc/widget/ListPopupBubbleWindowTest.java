/*
 * Robolectric tests that drive ListPopupBubbleWindow inside a real activity. setUp builds an
 * activity whose root holds a 100x40 button used as the anchor, and a four-item ArrayAdapter.
 * popup() creates a 200-wide popup on that anchor whose three item listeners append strings to the
 * shared events list. Each test sets up the popup, shows it and drains the main looper with idle()
 * so posted layout work runs. Only then does it inspect the ListView the popup built, or the
 * events the listeners recorded.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListPopupBubbleWindowTest {
    private Activity activity;
    private Button anchor;
    private ArrayAdapter<String> adapter;
    /**
     * Every listener writes here so a test can assert the exact order of callbacks; JUnit makes a
     * new test instance per test method, so the list starts empty in each test.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        // The HTC theme is set on the activity that every popup in these tests is created with.
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        FrameLayout root = new FrameLayout(activity);
        anchor = new Button(activity);
        // A fixed size pinned to the top-left gives the anchor a known place near the top of the
        // window.
        root.addView(anchor, new FrameLayout.LayoutParams(100, 40, Gravity.TOP | Gravity.LEFT));
        activity.setContentView(root);
        controller.start().resume().visible();
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
        // Runs the first layout pass, so the anchor has a position before any popup is shown
        // against it.
        idle();
    }

    private void idle() {
        // Robolectric queues main-looper work instead of running it at once; idle runs every task
        // that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListPopupBubbleWindow popup() {
        ListPopupBubbleWindow popup = new ListPopupBubbleWindow(activity);
        popup.setAnchorView(anchor);
        popup.setWidth(200);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("click " + position);
            }
        });
        popup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("long " + position);
                // Returning true marks the long click as consumed.
                return true;
            }
        });
        popup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                events.add("selected " + position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return popup;
    }

    @Test
    public void clicksLongClicksAndKeySelectionReachTheListeners() {
        ListPopupBubbleWindow popup = popup();
        popup.setAdapter(adapter);
        popup.show();
        idle();
        assertTrue(popup.isShowing());
        ListView list = popup.getListView();
        // All four rows exist as child views, so none is left out of the layout and getChildAt can
        // reach each position.
        assertEquals(4, list.getChildCount());

        // The three calls give "click 2" through the popup, "click 1" through the list itself and
        // "long 3". The expected list keeps that call order.
        assertTrue(popup.performItemClick(2));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // AbsListView routes showContextMenuForChild through the item long-click listener, which
        // is where "long 3" comes from.
        list.showContextMenuForChild(list.getChildAt(3));
        assertEquals(Arrays.asList("click 2", "click 1", "long 3"), events);

        events.clear();
        long now = android.os.SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        // The test accepts any selected position of 0 or more rather than a fixed one. It checks
        // that the selected item is the adapter's item at that position and that the selected
        // listener saw the same position.
        assertTrue(popup.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
        // The selection notice may be posted rather than sent at once, so the looper is drained
        // before events is read.
        idle();
        assertTrue(popup.getSelectedItemPosition() >= 0);
        assertEquals(adapter.getItem(popup.getSelectedItemPosition()), popup.getSelectedItem());
        assertTrue(events.contains("selected " + popup.getSelectedItemPosition()));
    }

    @Test
    public void headerFooterAndPromptSurroundTheList() {
        ListPopupBubbleWindow popup = popup();
        TextView header = new TextView(activity);
        TextView footer = new TextView(activity);
        TextView prompt = new TextView(activity);
        prompt.setText("prompt");
        popup.addHeaderView(header);
        popup.addFooterView(footer);
        // The prompt position is set before the prompt view. The checks below expect the list at
        // index 0 and the prompt at index 1 of one shared parent, that is, the prompt below the
        // list.
        popup.setPromptPosition(ListPopupBubbleWindow.POSITION_PROMPT_BELOW);
        popup.setPromptView(prompt);
        popup.setAdapter(adapter);
        popup.show();
        idle();

        ListView list = popup.getListView();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // 6 = 1 header + 4 adapter items + 1 footer.
        assertEquals(6, list.getCount());
        android.view.ViewGroup column = (android.view.ViewGroup) prompt.getParent();
        assertSame(list, column.getChildAt(0));
        assertSame(prompt, column.getChildAt(1));
        assertTrue(prompt.isShown());
    }

    @Test
    public void aDataChangeReshowsAndInvalidationDismisses() {
        ListPopupBubbleWindow popup = popup();
        popup.setAdapter(adapter);
        popup.show();
        idle();
        // ArrayAdapter.add notifies a data change; after idle the popup is expected to still be
        // showing, now with five rows.
        adapter.add("e");
        idle();
        assertTrue(popup.isShowing());
        assertEquals(5, popup.getListView().getChildCount());

        // isShowing is checked without idle, so the dismissal on invalidation is expected to
        // happen synchronously.
        adapter.notifyDataSetInvalidated();
        assertFalse(popup.isShowing());
    }
}
