/*
 * Drives HtcSpecificInputField through Robolectric in a vertical layout and reads its effects back
 * in three places. The first is the private commands the field sends to the input method, which
 * the listener in setUp records as "action key=value" strings. The others are the extras on its
 * HtcEditText and the views and pixels it draws. Each test builds a field with field(), either
 * with no attributes or with an htcInputFieldMode string. It then changes buttons, the counter,
 * keyboard state or a second editor. The helpers at the end search the view tree for buttons,
 * count matching pixels and sample drawables.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
public class HtcSpecificInputFieldTest {
    private Activity activity;
    private LinearLayout root;
    /**
     * Holds one entry per Bundle key that the input method receives, in arrival order.
     */
    private final List<String> commands = new ArrayList<String>();
    /**
     * Filled by the test listeners, so its size counts how many times a listener ran.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        controller.start().resume().visible();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A command whose Bundle has several keys adds one entry per key, so tests match single
        // entries with contains() rather than by position.
        shadowOf(imm).setAppPrivateCommandListener((view, action, data) -> {
            for (String key : data.keySet()) {
                commands.add(action + " " + key + "=" + data.get(key));
            }
        });
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null mode builds the field without attributes, which the tests treat as the image-button
     * default. It is added 300 wide and the looper is idled so that the field is measured before
     * any assertions run.
     */
    private HtcSpecificInputField field(String mode) {
        HtcSpecificInputField field = mode == null ? new HtcSpecificInputField(activity)
                : new HtcSpecificInputField(activity, Robolectric.buildAttributeSet()
                        .addAttribute(com.htc.R.attr.htcInputFieldMode, mode).build());
        root.addView(field, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle();
        return field;
    }

    private HtcEditText editor(HtcSpecificInputField field) {
        // Finds the field's editor by its "editor" tag; the cast fails if that view is not an
        // HtcEditText.
        return (HtcEditText) field.findViewWithTag("editor");
    }

    @Test
    public void textButtonsCounterAndTheirCommandsToTheInputMethod() {
        // The "textButtons" flag shows up as BUTTON_TEXT in the editor's extras before any button
        // is set.
        HtcSpecificInputField field = field("defaultEditor|textButtons");
        HtcEditText editor = editor(field);
        assertEquals(HtcSpecificInputField.BUTTON_TEXT,
                editor.getInputExtras(false).getInt(HtcSpecificInputField.ATTR_BUTTON_MODE));

        field.setButtonText(HtcSpecificInputField.BTN_INDEX_1, "Send");
        field.setButtonVisibility(HtcSpecificInputField.BTN_INDEX_1, View.VISIBLE);
        field.setButtonOnClickListener(HtcSpecificInputField.BTN_INDEX_1, v -> events.add("send"));
        field.setCounterText("3/140");
        field.setCounterShown(true);
        idle();

        assertTrue(field.getCounterShown());
        assertEquals("3/140", field.getCounterText().toString());
        Button send = (Button) findButton(field, "Send");
        assertTrue(send.isShown());

        long now = SystemClock.uptimeMillis();
        // The key code ends in _2 while the button index is BTN_INDEX_1, so keys and command
        // suffixes count from one while indexes count from zero.
        field.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                HtcSpecificInputField.KEYCODE_BTN_ONCLICK_2, 0));
        send.performClick();
        // Both the key event and the direct click reach the same listener, which gives two events.
        assertEquals(2, events.size());

        String action = HtcSpecificInputField.ACTION_CUSTOMIZE_LAND_UI;
        assertTrue(commands.contains(action + " BTN_TEXT_2=Send"));
        // The value 0 is View.VISIBLE passed through unchanged.
        assertTrue(commands.contains(action + " BTN_SHOWN_2=0"));
        assertTrue(commands.contains(action + " COUNTER_TEXT=3/140"));
        assertTrue(commands.contains(action + " COUNTER_SHOWN=true"));
        // The same values are also copied into the editor's extras, so an input method that
        // connects later can still read them.
        Bundle extras = editor.getInputExtras(false);
        assertEquals("Send", extras.getString(HtcSpecificInputField.DATA_BTN_TEXT_2));
        assertEquals("3/140", extras.getString(HtcSpecificInputField.DATA_COUNTER_TEXT));
    }

    @Test
    public void imageButtonsIgnoreTextAndTakeIcons() {
        HtcSpecificInputField field = field(null);
        // In the default mode a text label is dropped without sending any command.
        field.setButtonText(HtcSpecificInputField.BTN_INDEX_0, "ignored");
        assertTrue(commands.isEmpty());
        field.setButtonIconResource(HtcSpecificInputField.BTN_INDEX_0, com.htc.R.drawable.common_circle_outer);
        field.setButtonVisibility(HtcSpecificInputField.BTN_INDEX_0, View.VISIBLE);
        field.setButtonEnable(HtcSpecificInputField.BTN_INDEX_0, false);
        field.setButtonOnClickListener(HtcSpecificInputField.BTN_INDEX_0, v -> events.add("icon"));
        idle();
        assertFalse(field.isButtonEnabled(HtcSpecificInputField.BTN_INDEX_0));
        assertNull(findButton(field, "ignored"));
        assertTrue(commands.contains(HtcSpecificInputField.ACTION_CUSTOMIZE_LAND_UI
                + " BTN_ICON_RES_ID_1=" + com.htc.R.drawable.common_circle_outer));
        assertTrue(commands.contains(HtcSpecificInputField.ACTION_CUSTOMIZE_LAND_UI + " BTN_ENABLE_1=false"));

        // The button is enabled again so that the key event reaches the listener once.
        field.setButtonEnable(HtcSpecificInputField.BTN_INDEX_0, true);
        long now = SystemClock.uptimeMillis();
        field.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                HtcSpecificInputField.KEYCODE_BTN_ONCLICK_1, 0));
        assertEquals(1, events.size());
    }

    @Test
    public void theSoftKeyboardStateReachesTheListenerAndATapBringsItUp() {
        HtcSpecificInputField field = field(null);
        field.setNoShrinkWhenSipIsOffState(false);
        field.setOnSIPStateListener(new HtcSpecificInputField.OnSIPStateChangeListener() {
            public void onSIPStateChange(boolean isSipOff) {
                events.add("off=" + isSipOff);
            }

            public void onPreBringUpSIP() {
                events.add("bring up");
            }
        });
        field.onGlobalLayout();
        // The listener gets only changes: the second layout pass sees the same state and reports
        // nothing.
        field.onGlobalLayout(); // the same state is reported once
        assertEquals(1, events.size());
        assertEquals("off=true", events.get(0));

        // A tap reports onPreBringUpSIP first, then moves focus to the editor and shows the soft
        // keyboard.
        field.performClick();
        assertEquals("bring up", events.get(1));
        assertSame(editor(field), field.findFocus());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondEditorGetsTheInputFieldBackground() {
        HtcSpecificInputField field = field(null);
        FrameLayout second = new FrameLayout(activity);
        // The "2editor" tag marks this frame as the field's second editor, which showEditor(1)
        // then displays.
        second.setTag("2editor");
        field.addView(second);
        field.showEditor(1);
        idle();
        int rest = centre(activity.getDrawable(com.htc.R.drawable.edit_text_full));
        // The alpha check rules out a match between two fully transparent pixels.
        assertNotEquals(0, Color.alpha(rest));
        assertEquals(rest, centre(second.getBackground()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPressedTextButtonsLabelTakesTheOverlayColour() {
        HtcSpecificInputField field = field("defaultEditor|textButtons");
        field.setButtonText(HtcSpecificInputField.BTN_INDEX_1, "Send");
        field.setButtonVisibility(HtcSpecificInputField.BTN_INDEX_1, View.VISIBLE);
        idle();
        View send = findButton(field, "Send");
        // A null second argument asks for the overlay colour as the theme resolves it.
        int overlay = HtcButtonUtil.getOverlayColor(activity, null);
        // Counts exact matches, so the label must use the overlay colour only while the button is
        // pressed, and must lose it again on release.
        assertEquals(0, pixels(send, overlay));
        send.setPressed(true);
        assertTrue(pixels(send, overlay) > 0);
        send.setPressed(false);
        assertEquals(0, pixels(send, overlay));
    }

    /**
     * Returns the number of pixels whose ARGB value equals color exactly, so blended edge pixels
     * are not counted.
     */
    private static int pixels(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Draws the drawable scaled to 20 by 20 and returns the pixel at (10, 10), so two drawables
     * are compared only at their centre.
     */
    private static int centre(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    /**
     * Searches depth-first and checks each child before its children, returning the first Button
     * whose text matches, or null if none does.
     */
    private static View findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
