/*
 * Drives the multi-pane activity under Robolectric, using the demo activity and small subclasses
 * that build their own panes. Tests run with phone, portrait-tablet and landscape-tablet
 * qualifiers. Each test starts an activity and lets queued work run through idle. It then checks
 * which fragment sits in which pane, along with the panes' layout params, visibility and padding.
 * Pane container ids are PANE plus the absolute pane number, so inPane and pane find a pane by
 * that number. setUp clears the carousel's static resolver so no test inherits another's
 * providers.
 */
package com.htc.app.mf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.htc.example.MfDemoActivity;
import com.htc.fragment.widget.CarouselFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MfMainActivityTest {
    static final int PANE = 922223983;

    /** Runs the carousel's task worker and the main looper. */
    private static void idle(long ms) {
        // Reflection reaches the handler's private static looper; while it is still null, only the
        // main looper is run.
        try {
            java.lang.reflect.Field looper = Class.forName("com.htc.fragment.content.AsyncQueryHandler")
                    .getDeclaredField("sLooper");
            looper.setAccessible(true);
            // Three rounds let work that one looper posts to the other, and the replies to it,
            // finish before the test goes on.
            for (int i = 0; i < 3; i++) {
                if (looper.get(null) != null) {
                    shadowOf((Looper) looper.get(null)).idle();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of being silently skipped.
            throw new AssertionError(e);
        }
    }

    private static Fragment inPane(MfMainActivity activity, int absolutePane) {
        return activity.getFragmentManager().findFragmentById(PANE + absolutePane);
    }

    private static View pane(MfMainActivity activity, int absolutePane) {
        return activity.findViewById(PANE + absolutePane);
    }

    @org.junit.Before
    public void setUp() throws Exception {
        // The carousel's resolver, with its providers, is static: each test starts with a new one.
        java.lang.reflect.Field resolver = CarouselFragment.class.getDeclaredField("mResolver");
        resolver.setAccessible(true);
        // A static field takes null as its object argument.
        resolver.set(null, null);
    }

    private static MfDemoActivity startDemo() {
        // setup() takes the activity through create, start and resume; the idle then lets the pane
        // fragments settle.
        MfDemoActivity activity = Robolectric.buildActivity(MfDemoActivity.class).setup().get();
        idle(500);
        return activity;
    }

    private static void clickItem(MfDemoActivity activity, int position) {
        ListView list = ((MfListFragment) inPane(activity, 0)).getListView();
        // The row view is taken as the child at the same index, which holds only while the list is
        // scrolled to its top; the position also serves as the id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle(500);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void landscapeTabletShowsTheListAndTheCarouselSideBySide() {
        MfDemoActivity activity = startDemo();
        // At mdpi one dp is one pixel, so the 1280 px landscape width splits into a 480 px list
        // and an 800 px second pane starting at 480.
        assertEquals(2, activity.getCurrentRectsNum());
        assertTrue(inPane(activity, 0) instanceof MfDemoActivity.Items);
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams();
        assertEquals(480, second.leftMargin);
        assertEquals(800, second.width);

        CarouselFragment tabs = (CarouselFragment) inPane(activity, 1);
        assertEquals(2, tabs.getCarouselHost().getTabCount());
        Fragment today = tabs.getCarouselHost().findTabFragmentByTag("today");
        assertTrue(today.isResumed());

        // Clicking the second row replaces the carousel in pane 1 with a Detail fragment showing
        // Drafts, and the list pane stays visible.
        clickItem(activity, 1);
        // The replaced carousel takes its tab pages down with it.
        assertNull(today.getActivity());
        Fragment detail = inPane(activity, 1);
        assertTrue(detail instanceof MfDemoActivity.Detail);
        assertEquals("Drafts", ((TextView) detail.getView()).getText().toString());
        assertEquals(View.VISIBLE, pane(activity, 0).getVisibility());
    }

    @Test
    public void portraitShowsOnePaneAndShiftsToTheNextOneAndBack() {
        MfDemoActivity activity = startDemo();
        // With no qualifiers set, the screen holds one pane only.
        assertEquals(1, activity.getCurrentRectsNum());

        clickItem(activity, 0);
        // In one-pane mode, opening a detail hides the list pane and puts the detail at the left
        // edge.
        assertEquals(View.GONE, pane(activity, 0).getVisibility());
        assertTrue(inPane(activity, 1) instanceof MfDemoActivity.Detail);
        assertEquals(0, ((FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams()).leftMargin);

        // The first back returns to the list without finishing; only the second back, with nothing
        // left to return to, finishes the activity.
        activity.onBackPressed();
        idle(500);
        assertEquals(View.VISIBLE, pane(activity, 0).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStartedFragmentCanReuseThePaneFragment() {
        MfDemoActivity activity = startDemo();
        Bundle args = new Bundle();
        args.putString(MfDemoActivity.Detail.TEXT, "one");
        // Same tag and same pane, so the second call must update the existing fragment's arguments
        // instead of adding another fragment.
        activity.startFragment(MfDemoActivity.Detail.class.getName(), args, 0, "detail");
        idle(500);
        Fragment first = inPane(activity, 0);
        assertEquals("detail", first.getTag());

        Bundle again = new Bundle();
        again.putString(MfDemoActivity.Detail.TEXT, "two");
        activity.startFragment(MfDemoActivity.Detail.class.getName(), again, 0, "detail");
        idle(500);
        assertSame(first, inPane(activity, 0));
        assertEquals("two", first.getArguments().getString(MfDemoActivity.Detail.TEXT));
        assertTrue(first.isResumed());
    }

    @Test
    public void stackedUpFragmentsArePoppedByBack() {
        MfDemoActivity activity = startDemo();
        Bundle args = new Bundle();
        args.putString(MfDemoActivity.Detail.TEXT, "stacked");
        // Stacking up adds one back stack entry, and back pops it to bring the Items list back
        // into pane 0.
        activity.startFragmentAndStackUp(MfDemoActivity.Detail.class.getName(), args, 0);
        idle(500);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(inPane(activity, 0) instanceof MfDemoActivity.Detail);

        activity.onBackPressed();
        idle(500);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(inPane(activity, 0) instanceof MfDemoActivity.Items);
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void fullScreenCoversTheWindowUntilBack() {
        MfDemoActivity activity = startDemo();
        // The padding is set before full screen, so pane 1 takes the 10 px top padding when it
        // covers the window, while pane 0 is pushed off to the left.
        activity.setFullScreenPadding(0, 10, 0, 0);
        activity.setFullScreen(1);
        idle(100);
        assertEquals(1, activity.getFullScreen());
        FrameLayout.LayoutParams full = (FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams();
        assertEquals(0, full.leftMargin);
        assertEquals(10, pane(activity, 1).getPaddingTop());
        assertTrue(((FrameLayout.LayoutParams) pane(activity, 0).getLayoutParams()).leftMargin < 0);

        activity.onBackPressed();
        idle(500);
        // Back leaves full screen, which is then reported as -1, and puts pane 1 back at 480.
        assertEquals(-1, activity.getFullScreen());
        assertEquals(480, ((FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams()).leftMargin);

        // finishFragment empties pane 1 altogether.
        activity.finishFragment(1);
        idle(500);
        assertNull(inPane(activity, 1));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void backAfterAStackUpOverTheCarouselBringsItBackWithItsTabs() {
        MfDemoActivity activity = startDemo();
        // Pane 1 starts with the carousel, so stacking up a Detail there covers it.
        activity.startFragmentAndStackUp(MfDemoActivity.Detail.class.getName(), detailArgs("over"), 1);
        idle(500);
        assertTrue(inPane(activity, 1) instanceof MfDemoActivity.Detail);

        // Back must restore the carousel with both tabs, and its today page resumed and attached,
        // not just the host fragment.
        activity.onBackPressed();
        idle(500);
        CarouselFragment tabs = (CarouselFragment) inPane(activity, 1);
        assertEquals(2, tabs.getCarouselHost().getTabCount());
        Fragment today = tabs.getCarouselHost().findTabFragmentByTag("today");
        assertTrue(today.isResumed());
        assertTrue(today.getView().isAttachedToWindow());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void paneRectsChangeOverTheAnimation() {
        MfDemoActivity activity = startDemo();
        // The first array takes effect under these landscape qualifiers: two 640 px panes side by
        // side replace the 480/800 split once the animation has run.
        PaneRect[] land = {new PaneRect(0, 0, 640, -1), new PaneRect(640, 0, 640, -1)};
        activity.setPaneRectsAnimation(land, new PaneRect[] {new PaneRect(0, 0, -1, -1)});
        idle(1000);
        assertEquals(640, ((FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams()).leftMargin);
        assertEquals(640, ((FrameLayout.LayoutParams) pane(activity, 0).getLayoutParams()).width);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void rotationRearrangesThePanes() {
        ActivityController<MfDemoActivity> controller = Robolectric.buildActivity(MfDemoActivity.class).setup();
        idle(500);
        MfDemoActivity activity = controller.get();
        assertEquals(2, activity.getCurrentRectsNum());
        // The qualifiers change on the same controller, followed by a configuration change.
        org.robolectric.RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        controller.configurationChange();
        idle(500);
        // The same activity instance survives, so it handles the change itself instead of being
        // recreated.
        assertSame(activity, controller.get());
        assertEquals(1, activity.getCurrentRectsNum());
        // The tablet's portrait shows the second pane of the landscape pair.
        assertEquals(View.GONE, pane(activity, 0).getVisibility());
        assertEquals(View.VISIBLE, pane(activity, 1).getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams()).leftMargin);

        org.robolectric.RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        controller.configurationChange();
        idle(500);
        assertEquals(2, activity.getCurrentRectsNum());
        assertEquals(View.VISIBLE, pane(activity, 0).getVisibility());
    }

    /** The demo's panes, opened in portrait at the second one. */
    public static class OpensAtTheSecondPane extends MfMainActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Uses the tablet spec and fills panes 0 and 1 with Items and Tabs, with no arguments.
            // Pane 1 is named as the entry, and the fragments are started afterwards.
            super.onCreate(savedInstanceState, MfSpec.SPEC_TABLET_10);
            setInitialFragments(new String[] {MfDemoActivity.Items.class.getName(),
                MfDemoActivity.Tabs.class.getName()}, new Bundle[2]);
            setEntryFragment(1);
            startUpFragments();
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    public void aPaneBeforeThePortraitEntryShowsWithItsFragmentInLandscape() {
        ActivityController<OpensAtTheSecondPane> controller = Robolectric.buildActivity(OpensAtTheSecondPane.class).setup();
        idle(500);
        OpensAtTheSecondPane activity = controller.get();
        // In portrait the entry pane 1 shows and pane 0 is hidden; the rotation must then create
        // the Items fragment for pane 0 and show it.
        assertEquals(View.GONE, pane(activity, 0).getVisibility());
        assertTrue(inPane(activity, 1) instanceof MfDemoActivity.Tabs);

        // The activity is not in the manifest, so it is told of the rotation as if it handled it.
        org.robolectric.RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        activity.onConfigurationChanged(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(500);
        assertEquals(View.VISIBLE, pane(activity, 0).getVisibility());
        assertTrue(inPane(activity, 0) instanceof MfDemoActivity.Items);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void searchSkipsCarouselTabsThatAreNotMfFragments() {
        MfDemoActivity activity = startDemo();
        // The carousel's tabs include fragments that are not MfFragments, and search must still
        // return true.
        assertTrue(activity.onSearchRequested());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void resetAllEmptiesTheBackStackAndStartsAgain() {
        MfDemoActivity activity = startDemo();
        activity.startFragmentAndStackUp(MfDemoActivity.Detail.class.getName(), detailArgs("stacked"), 0);
        idle(500);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        activity.resetAll();
        // resetAll clears the back stack at once, before any idling, while the fragments leave
        // pane 0 only after the main looper runs.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        idle(500);
        assertNull(inPane(activity, 0));
        // After a reset the activity accepts a new set of initial fragments and starts them as on
        // a first launch.
        activity.setInitialFragments(new String[] {MfDemoActivity.Detail.class.getName()},
                new Bundle[] {detailArgs("again")});
        activity.startUpFragments();
        idle(500);
        assertEquals("again", ((TextView) inPane(activity, 0).getView()).getText().toString());
    }

    private static Bundle detailArgs(String text) {
        Bundle args = new Bundle();
        args.putString(MfDemoActivity.Detail.TEXT, text);
        return args;
    }

    private static int[] padding(View view) {
        // Order is left, top, right, bottom, matching the printed arrays the tests compare
        // against.
        return new int[] {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void animatedLayoutsEndWithTheNewPadding() {
        MfDemoActivity activity = startDemo();
        activity.setFullScreenPadding(3, 4, 5, 6);
        // After the animation, pane 0 covers the full 1280 px width and carries the padding set
        // just before.
        activity.setFullScreenAnimation(0, 300, 10);
        idle(1000);
        assertEquals(1280, ((FrameLayout.LayoutParams) pane(activity, 0).getLayoutParams()).width);
        assertEquals("[3, 4, 5, 6]", java.util.Arrays.toString(padding(pane(activity, 0))));

        // Full screen is cleared before the new rects, so pane 1 ends with the rects' own padding,
        // given by the last four PaneRect arguments.
        activity.resetFullScreen();
        PaneRect[] land = {new PaneRect(0, 0, 640, -1, 1, 2, 3, 4), new PaneRect(640, 0, 640, -1, 1, 2, 3, 4)};
        activity.setPaneRectsAnimation(land, new PaneRect[] {new PaneRect(0, 0, -1, -1)});
        idle(1000);
        assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(padding(pane(activity, 1))));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void resizingBeforeTheAnimationKeepsThePanesWhereTheyStandUntilTheyMove() {
        MfDemoActivity activity = startDemo();
        PaneRect[] land = {new PaneRect(0, 0, 640, -1), new PaneRect(640, 0, 640, -1)};
        // With resizing before the animation, pane 1 gets its new 640 px width at once, while its
        // position stays at 480 until the animation moves it.
        activity.setPaneRectsAnimation(land, new PaneRect[] {new PaneRect(0, 0, -1, -1)},
                new Animation.ResizeParams().setResizeTiming(Animation.ResizeParams.ResizeTiming.BeforeAnimation)
                        .setDuration(300).setRefresh(10));
        // The same params object is read again after idling, so the later check relies on the
        // layout params being changed in place.
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) pane(activity, 1).getLayoutParams();
        assertEquals(480, second.leftMargin);
        assertEquals(640, second.width);
        idle(1000);
        assertEquals(640, second.leftMargin);
    }

    /** A pane fragment that listens to the activity's keys, menu, search and action modes. */
    public static class Listening extends MfFragment {
        /**
         * Events in the order they arrive; the keys test compares the whole list.
         */
        final List<String> heard = new ArrayList<String>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed, so a paused fragment hears no keys.
            getMainActivity().addOnActivityKeyDownListener(this);
        }

        @Override
        public void onPause() {
            getMainActivity().removeOnActivityKeyDownListener(this);
            super.onPause();
        }

        @Override
        public void onActivityKeyDown(int keyCode, KeyEvent event) {
            heard.add("key " + keyCode);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The title carries the fragment's pane position, which shows which pane built the
            // menu.
            menu.add("from " + getPosition());
        }

        @Override
        public boolean onSearchRequested() {
            heard.add("search");
            return true;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            heard.add("mode started");
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            heard.add("mode finished");
        }
    }

    public static class Host extends MfMainActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState, MfSpec.SPEC_PHONE);
            // One Listening fragment in pane 0; the single-element Bundle array is left null.
            setInitialFragments(new String[] {Listening.class.getName()}, new Bundle[1]);
            startUpFragments();
        }

        void restart(String name) {
            // resetAll clears the old structure first, so the new fragment becomes the only pane
            // fragment.
            resetAll();
            setInitialFragments(new String[] {name}, new Bundle[1]);
            startUpFragments();
        }
    }

    static class Callback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start; returning false would cancel it.
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    @Test
    public void keysMenusSearchesAndActionModesReachThePaneFragments() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        idle(500);
        Listening fragment = (Listening) inPane(activity, 0);

        // KEYCODE_A is 29, which is how the key appears in the heard list.
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(activity.onSearchRequested());
        // The platform's internal MenuBuilder gives a real Menu for the activity to fill.
        Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("from 0", menu.getItem(0).getTitle().toString());

        // A mode started from the fragment is reported to it, both when it starts and when it
        // finishes.
        ActionMode mode = fragment.startActionMode(new Callback());
        mode.finish();
        // A mode that the fragment did not start is none of its business.
        ActionMode other = activity.getWindow().getDecorView().startActionMode(new Callback());
        other.finish();
        assertEquals("[key 29, search, mode started, mode finished]", fragment.heard.toString());
    }

    @Test
    public void resetAllStartsAnotherStructure() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        idle(500);
        // Swapping in a list fragment checks that its list is the library's HtcListView.
        activity.restart(MfHtcListFragment.class.getName());
        idle(500);
        assertTrue(inPane(activity, 0) instanceof MfHtcListFragment);
        assertTrue(((MfHtcListFragment) inPane(activity, 0)).getListView() instanceof com.htc.widget.HtcListView);

        activity.restart(InternalTabs.class.getName());
        idle(500);
        assertEquals(1, ((InternalTabs) inPane(activity, 0)).getCarouselHost().getTabCount());
    }

    public static class InternalTabs extends MfCarouselInternalFragment {
        public InternalTabs() {
            super("com.htc.test.internal");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Adds the only tab, tagged only, after the superclass view is built;
            // resetAllStartsAnotherStructure expects exactly this one tab.
            getCarouselHost().addTabs(getActivity(), new com.htc.fragment.widget.CarouselTabSpec("only",
                    com.htc.R.string.tab_move_up, MfDemoActivity.Page.class.getName()));
            return view;
        }
    }
}
