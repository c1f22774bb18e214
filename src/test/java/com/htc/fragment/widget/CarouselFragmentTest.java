/*
 * Runs a carousel fragment inside a Robolectric activity, with page fragments that log their
 * lifecycle into the shared EVENTS list as "tab:event". Test carousels add their tabs in
 * onCreateView after the base class has built the host. setUp clears the static resolver field and
 * EVENTS, since both outlive a test, and then starts a fresh TestCarousel. idleAll alternates the
 * task provider's worker looper with the main looper, so queued provider work and UI updates both
 * settle before assertions. The tests cover tab switching, counts and names on the strip, deferred
 * settings, tab removal and lifecycle, the edit panel, layout margins, saved state and package
 * checks on loaded fragments.
 */
package com.htc.fragment.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.htc.R;
import java.lang.reflect.Field;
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
public class CarouselFragmentTest {

    /** What the pages went through, as "tab:event". */
    static final List<String> EVENTS = new ArrayList<String>();

    /**
     * Shows its simple class name as text; PageB and PageC reuse all of its behaviour.
     */
    public static class PageA extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText(getClass().getSimpleName());
            return view;
        }

        private void record(String event) {
            // Keeps only the part of the fragment tag after the last dot, so logged entries read
            // like "b:pause" in the assertions.
            EVENTS.add(getTag().substring(getTag().lastIndexOf('.') + 1) + ":" + event);
        }

        @Override
        public void onResume() {
            super.onResume();
            record("resume");
        }

        @Override
        public void onPause() {
            // Logged before super so the entry comes before any teardown the base class does.
            record("pause");
            super.onPause();
        }

        @Override
        public void onDestroy() {
            record("destroy");
            super.onDestroy();
        }
    }

    /**
     * Empty subclasses give each tab a distinct class for instanceof checks and a distinct
     * displayed name.
     */
    public static class PageB extends PageA {
    }

    public static class PageC extends PageA {
    }

    /** A carousel of three tabs; the last one carries a Uri argument. */
    public static class TestCarousel extends CarouselFragment {
        /**
         * Passed as a Parcelable argument to tab "c"; a test checks that the page fragment
         * receives this same Uri.
         */
        static final Uri DATA = Uri.parse("content://data/1");

        public TestCarousel() {
            super("com.htc.test.carousel");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // super.onCreateView must run first, since getCarouselHost is used straight after it.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            Bundle args = new Bundle();
            args.putParcelable("data", DATA);
            // The third spec is built without an activity and carries the arguments bundle; titles
            // come from the string resources, which the tests see as "Up", "Down" and "Done".
            getCarouselHost().addTabs(getActivity(),
                    new CarouselTabSpec("a", R.string.tab_move_up, getActivity(), PageA.class.getName()),
                    new CarouselTabSpec("b", R.string.tab_move_down, getActivity(), PageB.class.getName()),
                    new CarouselTabSpec("c", R.string.tab_reorder_done, PageC.class.getName()).setArguments(args));
            return view;
        }
    }

    private ActivityController<Activity> controller;
    private Activity activity;
    private TestCarousel carousel;
    private CarouselHost host;

    @Before
    public void setUp() throws Exception {
        // The carousel's resolver, with its providers, is static: each test starts with a new one.
        Field resolver = CarouselFragment.class.getDeclaredField("mResolver");
        resolver.setAccessible(true);
        // Passing null sets the static field, so the next carousel builds a new resolver and
        // providers.
        resolver.set(null, null);
        EVENTS.clear();
        // setup drives the activity to resumed; window focus is then given separately.
        controller = Robolectric.buildActivity(Activity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        carousel = start(new TestCarousel());
        host = carousel.getCarouselHost();
    }

    /**
     * Puts a new FrameLayout with a fixed id in as content and adds the fragment under the tag
     * "carousel", which the recreation test looks up.
     */
    private <T extends CarouselFragment> T start(T fragment) throws Exception {
        FrameLayout root = new FrameLayout(activity);
        root.setId(0x1234);
        activity.setContentView(root);
        activity.getFragmentManager().beginTransaction().add(0x1234, fragment, "carousel").commit();
        idleAll();
        return fragment;
    }

    /** Runs the task provider's worker and the main looper until both are quiet. */
    public static void idleAll() throws Exception {
        // The handler class is loaded by name through reflection; its worker looper may not exist
        // before any async work, hence the null check.
        Field looper = Class.forName("com.htc.fragment.content.AsyncQueryHandler").getDeclaredField("sLooper");
        looper.setAccessible(true);
        for (int i = 0; i < 4; i++) {
            Looper worker = (Looper) looper.get(null);
            if (worker != null) {
                shadowOf(worker).idle();
            }
            // Each of the four rounds advances the main clock by 200 ms, so delayed posts such as
            // animations also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        // Metadata 0 means no modifier keys are held.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void tabsAreAddedAndTheFirstPageIsResumed() {
        assertEquals(3, host.getTabCount());
        assertEquals("a", host.getCurrentTabTag());
        Fragment page = host.findTabFragmentByTag("a");
        assertTrue(page instanceof PageA);
        assertTrue(page.isResumed());
        // Page titles come from the tab specs' string resources, so tab "a" reads "Up".
        assertEquals("Up", carousel.getContentAdapter().getPageTitle(0).toString());
        CarouselWidget strip = carousel.getCarouselWidget();
        assertEquals(3, strip.getChildCount());
        assertEquals("Down", ((TextView) strip.getChildAt(1)).getText().toString());
        // Only the first strip child is selected, matching tab "a" as current.
        assertTrue(strip.getChildAt(0).isSelected());
    }

    private void swipe(float fromX, float toX) throws Exception {
        // mTabContent is read directly because the swipe must go to the gallery view itself.
        CarouselContentGallery gallery = host.mTabContent;
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, fromX, 200));
        // Ten moves, 20 ms apart, cover the distance in equal steps. For swipe(50, 300) the x
        // values run 75, 100 and so on up to 300, and the up event follows at 220 ms.
        for (int i = 1; i <= 10; i++) {
            gallery.dispatchTouchEvent(event(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200));
        }
        gallery.dispatchTouchEvent(event(t, t + 220, MotionEvent.ACTION_UP, toX, 200));
        idleAll();
    }

    @Test
    public void tabsSwitchByTagIndexTapAndSwipe() throws Exception {
        final List<String> changes = new ArrayList<String>();
        carousel.setOnTabChangedListener(new CarouselHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                changes.add(tabId);
            }
        });
        Fragment a = host.findTabFragmentByTag("a");

        host.setCurrentTabByTag("b");
        idleAll();
        assertFalse(a.isResumed());
        assertTrue(host.findTabFragmentByTag("b").isResumed());
        assertTrue(carousel.getCarouselWidget().getChildAt(1).isSelected());

        // Tapping the third strip child selects tab "c", just as selecting by tag does.
        carousel.getCarouselWidget().getChildAt(2).performClick();
        idleAll();
        assertEquals("c", host.getCurrentTabTag());
        // Uri arguments of a spec reach the page fragment as Uris.
        assertEquals(TestCarousel.DATA, host.findTabFragmentByTag("c").getArguments().getParcelable("data"));

        // A rightward swipe from "c" goes back to the previous tab, "b".
        swipe(50, 300);
        assertEquals("b", host.getCurrentTabTag());
        host.setCurrentTabByIndex(0);
        idleAll();
        assertEquals(0, host.getCurrentTab());
        // The listener hears each switch by tag, tap, swipe and index, in that order.
        assertEquals("[b, c, b, a]", changes.toString());
    }

    @Test
    public void countsAndAlternativeNamesReachTheStrip() throws Exception {
        // With the count visible, the strip shows the title followed by the number, as in "Down
        // 5".
        host.setCount("b", 5);
        host.setCountVisible("b", true);
        host.setAlternativeTabName("c", "Inbox");
        idleAll();
        CarouselContentAdapter adapter = carousel.getContentAdapter();
        assertEquals(5, adapter.getPageCount(1));
        assertEquals("Inbox", adapter.getPageTitle(2).toString());
        CarouselWidget strip = carousel.getCarouselWidget();
        assertEquals("Down 5", ((TextView) strip.getChildAt(1)).getText().toString());
        // The alternative name also reaches the tab bar's title recycler at index 2.
        assertEquals("Inbox", strip.getAdapter().getTabBarBuilder().getTabTitleRecycler().get(2));

        host.setCount("b", 120);
        host.setCountVisible("a", true);
        host.useDefaultTabName("c");
        idleAll();
        // A count of 120 is shown as "99+".
        assertEquals("Down 99+", ((TextView) strip.getChildAt(1)).getText().toString());
        // Tab "a" was made count-visible without a count, so its page count stays 0.
        assertEquals(0, adapter.getPageCount(0));
        // useDefaultTabName brings back the spec's own title in place of "Inbox".
        assertEquals("Done", adapter.getPageTitle(2).toString());
    }

    @Test
    public void settingsMadeWhileTheGalleryIsBusyRunWhenItSettles() throws Exception {
        CarouselContentGallery gallery = host.mTabContent;
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 50, 200));
        // Five moves take x from 50 to 100 with no up event, leaving the gallery mid-drag so
        // isBusy reports true.
        for (int i = 1; i <= 5; i++) {
            gallery.dispatchTouchEvent(event(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 10 * i, 200));
        }
        assertTrue(host.isBusy());
        host.setCount("a", 3);
        host.setCountVisible("a", true);
        // Settings for another tab don't replace those for the first.
        host.setCount("b", 6);
        host.setCountVisible("b", true);
        idleAll();
        // While the gallery is busy the settings are held, so the first page still shows 0.
        assertEquals(0, carousel.getContentAdapter().getPageCount(0));

        // Lifting the finger ends the drag; once idle, the held settings for both tabs are
        // applied.
        gallery.dispatchTouchEvent(event(t, t + 120, MotionEvent.ACTION_UP, 100, 200));
        idleAll();
        assertFalse(host.isBusy());
        assertEquals(3, carousel.getContentAdapter().getPageCount(0));
        assertEquals(6, carousel.getContentAdapter().getPageCount(1));
    }

    @Test
    public void removingAndStoppingTabsKeepsTheLastOne() throws Exception {
        host.setCurrentTabByTag("b");
        idleAll();
        // Removing the current tab "b" moves the selection to "c" and leaves two tabs.
        host.removeTabByTag("b");
        idleAll();
        assertEquals(2, host.getTabCount());
        assertNull(host.findTabFragmentByTag("b"));
        assertEquals("c", host.getCurrentTabTag());

        // Stopping drops the tab's fragment but not the tab; the later removal of "a" is still
        // needed to shrink the count.
        host.stopTabByTag("a");
        idleAll();
        assertNull(host.findTabFragmentByTag("a"));

        host.removeTabByTag("a");
        idleAll();
        // With only "c" left, this removal is not carried out, so one tab remains.
        host.removeTabByTag("c");
        idleAll();
        assertEquals(1, host.getTabCount());
    }

    @Test
    public void aRemovedCarouselTakesItsTabFragmentsDown() throws Exception {
        host.setCurrentTabByTag("b");
        idleAll();
        EVENTS.clear();
        activity.getFragmentManager().beginTransaction().remove(carousel).commit();
        idleAll();
        // containsAll is used because other events, and their order, are not pinned down.
        assertTrue(EVENTS.toString(), EVENTS.containsAll(List.of("b:pause", "b:destroy", "a:destroy")));
    }

    @Test
    public void stoppingOrRemovingAParkedTabDestroysItsFragment() throws Exception {
        host.setCurrentTabByTag("b");
        idleAll();
        Fragment a = host.findTabFragmentByTag("a");
        EVENTS.clear();
        // "a" is already paused after switching to "b", so stopping it only logs a destroy.
        host.stopTabByTag("a");
        idleAll();
        assertEquals("[a:destroy]", EVENTS.toString());

        host.setCurrentTabByTag("a");
        idleAll();
        // Selecting the stopped tab builds a new fragment instance and resumes it.
        assertTrue(host.findTabFragmentByTag("a") != a && host.findTabFragmentByTag("a").isResumed());
        EVENTS.clear();
        host.removeTabByTag("b");
        idleAll();
        assertEquals("[b:destroy]", EVENTS.toString());
    }

    @Test
    public void aParkedTabStaysPausedWhenTheActivityComesBack() throws Exception {
        host.setCurrentTabByTag("b");
        idleAll();
        EVENTS.clear();
        // A full pause-to-resume cycle of the activity must resume only the current tab "b", not
        // the parked "a".
        controller.pause().stop().start().resume();
        idleAll();
        assertEquals("[b:pause, b:resume]", EVENTS.toString());
    }

    @Test
    public void editPanelReordersAndHidesTabs() throws Exception {
        // Edit mode opens only in a shown window.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idleAll();
        carousel.edit();
        idleAll();
        Fragment panel = activity.getFragmentManager().findFragmentByTag("CarouselEditPanel");
        assertTrue(panel instanceof CarouselReorderFragment);
        // The panel's first child is the row list and its second holds the buttons.
        android.widget.ListView rows = (android.widget.ListView) ((ViewGroup) panel.getView()).getChildAt(0);
        // Robolectric redraws a fading scroll bar without end.
        rows.setVerticalScrollBarEnabled(false);
        // An exact 320 by 400 measure and layout make the list build its row views so they can be
        // clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 400);
        assertEquals(3, rows.getChildCount());

        // Move "a" down, then hide "c".
        ((ViewGroup) rows.getChildAt(0)).getChildAt(3).performClick();
        idleAll();
        // Laid out again so the rows match the new order: "b", "a", "c", which puts "c" at row 2.
        rows.layout(0, 0, 320, 400);
        ((android.widget.CompoundButton) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).setChecked(false);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) panel.getView()).getChildAt(1);
        // Clicking the second button closes the panel; the result is two tabs, "Down" then "Up".
        buttons.getChildAt(1).performClick();
        idleAll();

        assertNull(activity.getFragmentManager().findFragmentByTag("CarouselEditPanel"));
        assertEquals(2, host.getTabCount());
        assertEquals("Down", carousel.getContentAdapter().getPageTitle(0).toString());
        assertEquals("Up", carousel.getContentAdapter().getPageTitle(1).toString());
    }

    @Test
    public void footerAndTabStripMoveTheContent() {
        View footer = new View(activity);
        // The footer asks for 50 px, but the content's bottom margin is compared with
        // CarouselUtil's footer height, not with this value.
        footer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        host.setFooter(footer, null);
        host.showFooter(false);
        assertTrue(host.isFooterShowing());
        FrameLayout.LayoutParams content = (FrameLayout.LayoutParams) host.mTabContent.getLayoutParams();
        // With the footer shown, the content's bottom margin equals the footer height; hiding the
        // footer resets it to 0.
        int footerSize = CarouselUtil.Dimen.getFooterHeight(activity);
        assertEquals(footerSize, content.bottomMargin);
        host.hideFooter(false);
        assertFalse(host.isFooterShowing());
        assertEquals(0, content.bottomMargin);

        // Hiding the strip leaves the content's top margin at the strip's own top margin; showing
        // it adds the strip height again.
        int widgetTop = ((FrameLayout.LayoutParams) host.mTabWidget.getLayoutParams()).topMargin;
        host.hideTabWidget(false);
        assertEquals(View.GONE, host.mTabWidget.getVisibility());
        assertEquals(widgetTop, content.topMargin);
        host.showTabWidget(false);
        assertEquals(widgetTop + CarouselUtil.Dimen.getWidgetHeight(activity, false), content.topMargin);
    }

    @Test
    public void theCurrentTabSurvivesRecreation() throws Exception {
        host.setCurrentTabByTag("b");
        idleAll();
        Bundle state = new Bundle();
        carousel.onSaveInstanceState(state);
        // State keys are prefixed with the fragment's simple class name, and the saved global id
        // reads "carousel.TestCarousel.0".
        assertEquals("b", state.getString("TestCarousel.currentTab"));
        assertEquals("carousel.TestCarousel.0", state.getString("TestCarousel.globalId"));

        // Recreation builds a new activity and fragment, which must restore "b" from the saved
        // state.
        controller.recreate();
        idleAll();
        TestCarousel recreated = (TestCarousel) controller.get().getFragmentManager().findFragmentByTag("carousel");
        assertEquals("b", recreated.getCarouselHost().getCurrentTabTag());
    }

    /** Adds its first tab twice, before the second. */
    public static class RepeatingCarousel extends CarouselFragment {
        public RepeatingCarousel() {
            super("com.htc.test.repeating");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Tag "a" is given twice, and the test expects only two tabs in total.
            getCarouselHost().addTabs(getActivity(),
                    new CarouselTabSpec("a", R.string.tab_move_up, getActivity(), PageA.class.getName()),
                    new CarouselTabSpec("a", R.string.tab_move_up, getActivity(), PageA.class.getName()),
                    new CarouselTabSpec("b", R.string.tab_move_down, getActivity(), PageB.class.getName()));
            return view;
        }
    }

    @Test
    public void aTabAddedTwiceShowsOnceBesideTheOthers() throws Exception {
        RepeatingCarousel repeating = start(new RepeatingCarousel());
        assertEquals(2, repeating.getCarouselHost().getTabCount());
    }

    public static class PluginCarousel extends CarouselPluginFragment {
        /**
         * Counts calls to onAddPluginTabs.
         */
        int pluginChanges;

        public PluginCarousel() {
            super("com.htc.test.plugin");
        }

        @Override
        protected void onAddPluginTabs() {
            pluginChanges++;
        }
    }

    @Test
    public void pluginCarouselHearsPluginChanges() throws Exception {
        PluginCarousel plugin = start(new PluginCarousel());
        // A change notified on the plugins URI must lead to exactly one onAddPluginTabs call by
        // the end of the test.
        activity.getContentResolver().notifyChange(Uri.parse("content://com.htc.fragment.opensense.plugin/plugins"), null);
        idleAll();
        assertEquals(1, plugin.pluginChanges);
    }

    /**
     * Registers a package with the shadow package manager under the given uid.
     */
    private static void installed(Activity activity, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void aTabFragmentLoadsCodeOnlyFromAPackageOfTheAppsOwnUser() throws Exception {
        // One package gets a different uid from the app's own and the other shares it. Loading
        // code from the first throws SecurityException, while the second's context is returned.
        installed(activity, "com.example.other", activity.getApplicationInfo().uid + 1);
        installed(activity, "com.example.shared", activity.getApplicationInfo().uid);
        assertThrows(SecurityException.class,
                () -> carousel.getLocalFragmentManager().loadFragment("com.example.other/.Page"));
        assertEquals("com.example.shared",
                carousel.getLocalFragmentManager().getContext("com.example.shared/.Page").getPackageName());
    }
}
