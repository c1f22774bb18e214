/*
 * Checks HtcToggleButtonLight with native graphics by drawing it into bitmaps and reading one
 * pixel where the "on" knob should sit. The test also covers the change listener, a resize,
 * accessibility info, saved state and the disabled alpha in each mode. Each test adds a toggle 40
 * high to a FrameLayout and advances the main looper, with no delay to run layout and with 500 ms
 * so the knob can settle after a click.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.Switch;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtcToggleButtonLightTest {
    /**
     * Opaque white: the colour expected at the sampled pixel while the knob is on.
     */
    private static final int KNOB = 0xFFFFFFFF;
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        root = new FrameLayout(activity);
        activity.setContentView(root);
        controller.start().resume().visible();
        idleFor(0);
    }

    private void idleFor(long ms) {
        // With 0 ms the looper runs only pending tasks; a longer time also moves the clock
        // forward, so delayed work due within it runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private HtcToggleButtonLight add(int width) {
        HtcToggleButtonLight toggle = new HtcToggleButtonLight(activity);
        root.addView(toggle, new FrameLayout.LayoutParams(width, 40));
        idleFor(0);
        return toggle;
    }

    /** A pixel above the label, right of the track's centre, where the "on" knob sits. */
    private static int rightOfCentre(HtcToggleButtonLight toggle) {
        Bitmap bitmap = Bitmap.createBitmap(toggle.getWidth(), toggle.getHeight(), Bitmap.Config.ARGB_8888);
        toggle.draw(new Canvas(bitmap));
        // For a 200 by 40 toggle this samples (120, 12).
        return bitmap.getPixel(toggle.getWidth() / 2 + 20, toggle.getHeight() / 2 - 8);
    }

    @Test
    public void aClickTogglesNotifiesAndMovesTheKnob() {
        HtcToggleButtonLight toggle = add(200);
        List<Boolean> changes = new ArrayList<Boolean>();
        toggle.setOnCheckedChangeListener((button, checked) -> changes.add(checked));
        assertTrue(KNOB != rightOfCentre(toggle));

        toggle.performClick();
        idleFor(500);
        assertTrue(toggle.isChecked());
        assertEquals(KNOB, rightOfCentre(toggle));

        // resized, the knob still ends on the new track
        toggle.getLayoutParams().width = 300;
        toggle.requestLayout();
        // The relayout must finish before the next click, so that the knob travels along the
        // 300-wide track.
        idleFor(0);
        toggle.performClick();
        idleFor(500);
        toggle.performClick();
        idleFor(500);
        assertEquals(KNOB, rightOfCentre(toggle));
        // Three clicks give three callbacks, and the last one turns the toggle on.
        assertEquals(3, changes.size());
        assertTrue(changes.get(2));

        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        toggle.onInitializeAccessibilityNodeInfo(info);
        // Accessibility services see the toggle as a Switch and read its checked state.
        assertEquals(Switch.class.getName(), info.getClassName());
        assertTrue(info.isChecked());
    }

    @Test
    public void savedStateModesAndDisabledAlpha() {
        HtcToggleButtonLight toggle = add(200);
        toggle.setChecked(true);
        // The state comes from one toggle and is restored into a new one, so the checked flag must
        // travel through the Parcelable.
        Parcelable state = toggle.onSaveInstanceState();
        HtcToggleButtonLight restored = add(200);
        restored.onRestoreInstanceState(state);
        assertTrue(restored.isChecked());

        int brightWidth = toggle.getMinimumWidth();
        toggle.setMode(HtcToggleButtonLight.MODE_DARK_BACKGROUND);
        // setEnabled(false) is called again after each mode change because the alpha checked next
        // is read after that call.
        toggle.setEnabled(false);
        assertEquals(0.4f, toggle.getAlpha(), 0f);
        // Switching from dark to small bright mode leaves the dark alpha of 0.4 in place.
        toggle.setMode(HtcToggleButtonLight.MODE_SMALL_BRIGHT_BACKGROUND); // ignored
        toggle.setEnabled(false);
        assertEquals(0.4f, toggle.getAlpha(), 0f);
        toggle.setMode(HtcToggleButtonLight.MODE_BRIGHT_BACKGROUND);
        toggle.setEnabled(false);
        assertEquals(0.5f, toggle.getAlpha(), 0f);
        toggle.setEnabled(true);
        assertEquals(1f, toggle.getAlpha(), 0f);
        // After the round trip through the modes and back to bright, the minimum width matches its
        // starting value.
        assertEquals(brightWidth, toggle.getMinimumWidth());
    }
}
