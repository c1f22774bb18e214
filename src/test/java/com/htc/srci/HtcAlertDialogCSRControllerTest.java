/*
 * Wraps a shown AlertDialog in an HtcAlertController. It checks that HtcAlertDialogCSRController's
 * spy returns the title and message, that an unknown command is ignored and that dismiss_dialog
 * closes the dialog.
 */
package com.htc.srci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import com.htc.app.HtcAlertController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcAlertDialogCSRControllerTest {
    @Test
    public void theSpyReadsTitleAndMessageAndDismissDialogCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The title and message are set on the wrapper, and the spy must return these same
        // strings.
        HtcAlertController alert = new HtcAlertController(dialog);
        alert.setTitle("Delete");
        alert.setMessage("Delete 3 items?");
        dialog.show();

        HtcAlertDialogCSRController controller = new HtcAlertDialogCSRController(alert, new Handler(Looper.getMainLooper()));
        ISRSpy spy = controller.getSpy();
        // the middleware finds the spy's own methods in its list and calls them by reflection
        assertTrue(Arrays.stream(spy.getMethodList()).anyMatch(m -> m.contains("getTitle()")));
        // getTitle and getMessage are looked up on the spy's class with no arguments and invoked
        // by reflection.
        assertEquals("Delete", spy.getClass().getMethod("getTitle").invoke(spy));
        assertEquals("Delete 3 items?", spy.getClass().getMethod("getMessage").invoke(spy));

        // An unrecognised command throws nothing and leaves the dialog open; dismissal takes
        // effect without idling the looper.
        controller.injectEvent(new CSREvent("unknown_command"));
        assertTrue(dialog.isShowing());
        controller.injectEvent(new CSREvent("dismiss_dialog"));
        assertFalse(dialog.isShowing());
    }
}
