/*
 * Builds a three-tab test carousel in an activity and drives its host's CSRController with text
 * commands, reading tab state back through the controller's spy. Each command is followed by
 * CarouselFragmentTest.idleAll(), so its work completes before the spy is read. A second test
 * checks how Util finds a string value by resource name for a real package, an absent package and
 * an unknown name.
 */
package com.htc.srci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.CarouselFragmentTest;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselFragmentCSRControllerTest {
    /**
     * Invokes the first public method of the spy's class with this name and this many arguments.
     * Parameter types are not compared, and if no method matches it throws NoSuchMethodException.
     */
    private static Object call(ISRSpy spy, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : spy.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(spy, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void theHostsControllerSwitchesTabsByIndexTitleAndResourceNameAndEditMode() throws Exception {
        // mResolver is static, so it is set through a null receiver; it is cleared before the
        // fragment is built.
        Field resolver = CarouselFragment.class.getDeclaredField("mResolver");
        resolver.setAccessible(true);
        resolver.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // This container id must match the one given to the fragment transaction below.
        root.setId(0x1234);
        activity.setContentView(root);
        CarouselFragmentTest.TestCarousel carousel = new CarouselFragmentTest.TestCarousel();
        activity.getFragmentManager().beginTransaction().add(0x1234, carousel, "carousel").commit();
        CarouselFragmentTest.idleAll();

        CSRController controller = carousel.getCarouselHost().getSRController();
        ISRSpy spy = controller.getSpy();
        assertEquals(3, call(spy, "getTabCount"));
        assertEquals("Up", call(spy, "getCurrentTabTitle"));
        assertEquals(true, call(spy, "isTabVisible", "Down"));
        // A tab can be named by its title or by the name of the string resource it came from;
        // "Sideways" matches neither, so it is not visible.
        assertEquals(true, call(spy, "isTabVisible", "tab_move_down")); // a string resource name
        assertEquals(false, call(spy, "isTabVisible", "Sideways"));
        assertEquals(true, call(spy, "isTabRemovable", "Down"));
        assertEquals(false, call(spy, "isTabRemovable", "Sideways"));

        // A command is its name followed by space-separated arguments; index 2 is the third tab.
        controller.injectEvent(new CSREvent("switch_tab_by_index 2"));
        CarouselFragmentTest.idleAll();
        assertEquals(2, call(spy, "getCurrentTabIndex"));
        controller.injectEvent(new CSREvent("switch_tab_by_title Down"));
        CarouselFragmentTest.idleAll();
        assertEquals(1, call(spy, "getCurrentTabIndex"));
        controller.injectEvent(new CSREvent("switch_tab_by_title tab_move_up"));
        CarouselFragmentTest.idleAll();
        assertEquals("Up", call(spy, "getCurrentTabTitle"));

        // The edit mode checks run only after the decor view's window is reported visible to the
        // app.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        CarouselFragmentTest.idleAll();
        assertEquals(false, call(spy, "isEditMode"));
        controller.injectEvent(new CSREvent("switch_edit_mode true"));
        CarouselFragmentTest.idleAll();
        // Edit mode appears as a fragment tagged "CarouselEditPanel", added on true and removed on
        // false.
        assertTrue(activity.getFragmentManager().findFragmentByTag("CarouselEditPanel") != null);
        assertEquals(true, call(spy, "isEditMode"));
        controller.injectEvent(new CSREvent("switch_edit_mode false"));
        CarouselFragmentTest.idleAll();
        assertNull(activity.getFragmentManager().findFragmentByTag("CarouselEditPanel"));
    }

    @Test
    public void resourceNamesResolveInTheTargetThenTheLibraryThenTheFramework() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A package that does not exist still yields "Done", the framework's "ok" resolves from
        // the target package, and an unknown name gives null.
        assertEquals("Done", Util.searchResValueByResName(context, context.getPackageName(), "tab_reorder_done"));
        assertEquals("Done", Util.searchResValueByResName(context, "com.example.absent", "tab_reorder_done"));
        assertEquals(context.getString(android.R.string.ok),
                Util.searchResValueByResName(context, context.getPackageName(), "ok"));
        assertNull(Util.searchResValueByResName(context, context.getPackageName(), "no_such_string"));
    }
}
