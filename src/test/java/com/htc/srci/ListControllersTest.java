/*
 * Drives the HtcListView, HtcReorderListView and HtcGridView CSR controllers with text commands
 * against a 40-item adapter. Clicks, drops and refreshes are recorded as strings in events, so
 * each test can compare their exact order. Each test gets a fresh themed activity with an empty
 * FrameLayout as content, and show() fills and attaches a list before its controller is built.
 */
package com.htc.srci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcGridView;
import com.htc.widget.HtcListView;
import com.htc.widget.HtcReorderListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The list and grid controllers, driven as the autotest middleware drives them. */
@RunWith(RobolectricTestRunner.class)
public class ListControllersTest {
    private Activity activity;
    private FrameLayout root;
    /**
     * Shared by every listener in a test; JUnit builds a new instance for each test method, so it
     * starts empty each time.
     */
    private final List<String> events = new ArrayList<String>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        activity = controller.setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private void idle() {
        // Runs looper work due within the next two seconds, so delayed work posted by a scroll
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /**
     * Gives the list rows "item 0" to "item 39", records each click as "click <position>",
     * attaches the list and idles so the first screen of rows is laid out.
     */
    private <T extends AbsListView> T show(T list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            items.add("item " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                events.add("click " + position));
        root.addView(list);
        idle();
        return list;
    }

    private static void inject(CSRController controller, String command) {
        controller.injectEvent(new CSREvent(command));
    }

    @Test
    public void listSpyScrollClickAndPullDown() {
        HtcListView list = show(new HtcListView(activity));
        HtcListViewCSRController controller = new HtcListViewCSRController(list, ui);
        ISRSpy spy = controller.getSpy();
        // Before any scroll, all 40 items are counted and row 0 is first visible; there is no
        // pull-down support until a listener is set.
        assertEquals(40, spy.getAllItemCount());
        assertEquals(0, spy.getFirstVisiblePosition());
        assertFalse(spy.isSupportPullDownRefresh());

        inject(controller, "click_by_index 2");
        inject(controller, "click_by_index 40"); // past the end: ignored
        inject(controller, "click_by_index 35"); // off screen: ignored
        assertEquals(List.of("click 2"), events);

        inject(controller, "scroll_to_index 35");
        idle();
        // Only a lower bound is checked; the scroll must bring row 35 on screen so the later click
        // is accepted.
        assertTrue(spy.getLastVisiblePosition() >= 35);
        inject(controller, "click_by_index 35");
        assertEquals("click 35", events.get(1));

        list.setOnPullDownListener(() -> events.add("refresh"));
        // Pull-down support follows whether a listener is set, and the command reaches that
        // listener with no idle in between.
        assertTrue(spy.isSupportPullDownRefresh());
        inject(controller, "pull_down_refresh");
        assertEquals("refresh", events.get(2));
    }

    @Test
    public void reorderListRearrangesThroughItsDropListener() {
        HtcReorderListView list = show(new HtcReorderListView(activity));
        HtcReorderListViewCSRController controller = new HtcReorderListViewCSRController(list, ui);
        inject(controller, "rearrange_by_index 2 5"); // no drop listener: nothing
        list.setDropListener((from, to) -> events.add("drop " + from + " " + to));
        // With a listener set, the move is reported as "drop 2 5" with from and to unchanged, and
        // the reorder list still accepts click_by_index.
        inject(controller, "rearrange_by_index 2 5");
        inject(controller, "click_by_index 1");
        assertEquals(List.of("drop 2 5", "click 1"), events);
        assertEquals(40, controller.getSpy().getAllItemCount());
    }

    @Test
    public void gridSpyScrollAndClick() {
        HtcGridView grid = new HtcGridView(activity);
        // With three columns, index 4 is the middle cell of the second row.
        grid.setNumColumns(3);
        show(grid);
        HtcGridViewCSRController controller = new HtcGridViewCSRController(grid, ui);
        ISRSpy spy = controller.getSpy();
        assertEquals(40, spy.getAllItemCount());
        inject(controller, "click_by_index 4");
        // A negative index is ignored, like an index past the end.
        inject(controller, "click_by_index -1");
        assertEquals(List.of("click 4"), events);
        inject(controller, "scroll_to_index 39");
        idle();
        // Scrolling to the final item must leave it exactly as the last visible position.
        assertEquals(39, spy.getLastVisiblePosition());
    }

    /**
     * The argument is parsed as a number inside injectEvent, and the NumberFormatException reaches
     * the caller.
     */
    @Test(expected = NumberFormatException.class)
    public void aCommandWithoutANumberThrows() {
        inject(new HtcListViewCSRController(show(new HtcListView(activity)), ui), "click_by_index two");
    }
}
