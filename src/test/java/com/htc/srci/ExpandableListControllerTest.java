/*
 * Builds an HtcExpandableListView with three groups of three children and wraps it in
 * HtcExpandableListViewCSRController. Text commands and the controller's spy then check group
 * expansion, clicks by group and child index, and pull-down refresh. Commands with out-of-range
 * indexes are sent in between and must add no event.
 */
package com.htc.srci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.SimpleExpandableListAdapter;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.widget.HtcExpandableListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExpandableListControllerTest {
    @Test
    public void groupsExpandAndChildrenAreClickedByExpandableIndex() {
        ActivityController<Activity> themed = Robolectric.buildActivity(Activity.class);
        // The theme is applied before setup() creates the activity that the Htc list view is built
        // with.
        themed.get().setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        Activity activity = themed.setup().get();
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        for (int g = 0; g < 3; g++) {
            groups.add(Map.of("name", "group " + g));
            List<Map<String, String>> kids = new ArrayList<Map<String, String>>();
            for (int c = 0; c < 3; c++) {
                kids.add(Map.of("name", "child " + g + "." + c));
            }
            children.add(kids);
        }
        String[] from = {"name"};
        int[] to = {android.R.id.text1};
        HtcExpandableListView list = new HtcExpandableListView(activity);
        list.setAdapter(new SimpleExpandableListAdapter(activity, groups, android.R.layout.simple_expandable_list_item_1,
                from, to, children, android.R.layout.simple_list_item_1, from, to));
        List<String> events = new ArrayList<String>();
        list.setOnChildClickListener((parent, v, group, child, id) -> events.add("child " + group + "." + child));
        list.setOnPullDownListener(() -> events.add("refresh"));
        activity.setContentView(list);
        idle();

        HtcExpandableListViewCSRController controller =
                new HtcExpandableListViewCSRController(list, new Handler(Looper.getMainLooper()));
        ISRSpy spy = controller.getSpy();
        // Counts before any expansion are three groups with three children each; the pull-down
        // listener set above makes the spy report refresh support.
        assertEquals(3, spy.getGroupCount());
        assertEquals(3, spy.getChildCount(1));
        assertTrue(spy.isSupportPullDownRefresh());

        controller.injectEvent(new CSREvent("expand_group_by_index 0 true"));
        idle();
        assertTrue(spy.isGroupExpand(0));
        // Six rows: the three group headers plus group 0's three children.
        assertEquals(6, spy.getAllItemCount());
        controller.injectEvent(new CSREvent("expand_group_by_index 3 true")); // no such group
        // Group 2 starts collapsed, so this first click only expands it, and the final event list
        // holds a single child click.
        controller.injectEvent(new CSREvent("click_by_expandable_index 2 1"));
        idle();
        assertTrue(list.isGroupExpanded(2));
        // group 0 expanded (3 children), group 1 collapsed: group 2's child 1 is flat row 7
        controller.injectEvent(new CSREvent("click_by_expandable_index 2 1"));
        controller.injectEvent(new CSREvent("click_by_expandable_index 1 3")); // no such child
        controller.injectEvent(new CSREvent("pull_down_refresh"));
        // Only the second click on child 2.1 and the refresh are recorded.
        assertEquals(List.of("child 2.1", "refresh"), events);

        controller.injectEvent(new CSREvent("expand_group_by_index 0 false"));
        idle();
        assertFalse(spy.isGroupExpand(0));
    }

    /**
     * Also runs work posted with a delay of up to a second, not only work that is already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
