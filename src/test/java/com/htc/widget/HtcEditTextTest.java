/*
 * Checks HtcEditText's background, text colour, alpha and padding in a themed activity, with
 * native graphics so drawable pixels can be read. add gives each field 200x60 px in a vertical
 * LinearLayout and idles so it is laid out. backgroundCentre draws the current background drawable
 * into a bitmap and samples its middle pixel, which stands for the background colour in the
 * assertions. Tests switch focus, modes and custom colours and compare those samples and the
 * field's own properties.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtcEditTextTest {
    /**
     * Expected focused tint from the theme, compared as a packed ARGB int.
     */
    private static final int ACCENT = 0xFF0086CB;
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        // The theme is set before any field is created, so the fields read their attributes from
        // it.
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        // Carries the activity on to resume and visible so fields can take focus and draw.
        controller.start().resume().visible();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HtcEditText add(HtcEditText edit) {
        root.addView(edit, new LinearLayout.LayoutParams(200, 60));
        idle();
        return edit;
    }

    private static int backgroundCentre(HtcEditText edit) {
        // Draws the background alone at the view's size, so text and padding cannot affect the
        // sampled pixel.
        Bitmap bitmap = Bitmap.createBitmap(edit.getWidth(), edit.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable background = edit.getBackground();
        background.setBounds(0, 0, edit.getWidth(), edit.getHeight());
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(edit.getWidth() / 2, edit.getHeight() / 2);
    }

    @Test
    public void focusTintsTheBackgroundWithTheThemeColourUntilACustomOneReplacesIt() {
        HtcEditText edit = add(new HtcEditText(activity));
        int rest = backgroundCentre(edit);
        assertNotEquals(ACCENT, rest);

        assertTrue(edit.requestFocus());
        // Focus swaps the rest background for one tinted with the theme colour.
        assertEquals(ACCENT, backgroundCentre(edit));

        // Of the three custom colours, the first becomes the highlight colour and the third the
        // focused background tint.
        edit.updateCustomThemeColor(new int[] {Color.RED, Color.GREEN, Color.BLUE});
        assertEquals(Color.BLUE, backgroundCentre(edit));
        assertEquals(Color.RED, edit.getHighlightColor());
        edit.updateCustomThemeColor(new int[] {Color.YELLOW, 0, Color.MAGENTA}); // a zero: ignored
        assertEquals(Color.BLUE, backgroundCentre(edit));

        edit.clearFocus();
        // Losing focus returns exactly the colour sampled before focus.
        assertEquals(rest, backgroundCentre(edit));

        // A field with its own background from XML takes the highlight colour alone.
        HtcEditText own = add(new HtcEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@android:color/darker_gray").build()));
        own.updateCustomThemeColor(new int[] {Color.RED, Color.GREEN, Color.BLUE});
        assertEquals(Color.RED, own.getHighlightColor());
    }

    @Test
    public void modesSwitchBackgroundTextAndDisabledAlpha() {
        HtcEditText edit = add(new HtcEditText(activity));
        int brightText = edit.getCurrentTextColor();
        int brightBackground = backgroundCentre(edit);
        edit.setEnabled(false);
        // A disabled field in the default bright mode is drawn at half alpha.
        assertEquals(0.5f, edit.getAlpha(), 0f);

        // Dark mode changes both text colour and background, and disabling in this mode gives 0.4
        // alpha instead of 0.5.
        edit.setMode(HtcEditText.MODE_DARK_BACKGROUND);
        assertNotEquals(brightText, edit.getCurrentTextColor());
        assertNotEquals(brightBackground, backgroundCentre(edit));
        edit.setEnabled(true);
        assertEquals(1f, edit.getAlpha(), 0f);
        edit.setEnabled(false);
        assertEquals(0.4f, edit.getAlpha(), 0f);

        edit.setMode(99); // unknown: bright
        assertEquals(brightText, edit.getCurrentTextColor());
    }

    @Test
    public void paddingRules() {
        // Default side padding, read from the same dimension resource the field's background uses
        // by default.
        int side = activity.getResources().getDimensionPixelSize(33882113);
        HtcEditText plain = add(new HtcEditText(activity));
        assertEquals(side, plain.getPaddingLeft());
        assertEquals(side, plain.getPaddingRight());

        // padding set after setup survives a mode switch
        plain.setPadding(1, 2, 3, 4);
        // The mode change must not overwrite padding the caller set explicitly.
        plain.setMode(HtcEditText.MODE_BRIGHT_FULL_BACKGROUND);
        assertEquals(1, plain.getPaddingLeft());
        assertEquals(4, plain.getPaddingBottom());

        // one side from XML: the others keep the drawable's defaults
        AttributeSet left = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.paddingLeft, "7px").build();
        HtcEditText oneSide = add(new HtcEditText(activity, left));
        // The explicit left padding replaces only that side.
        assertEquals(7, oneSide.getPaddingLeft());
        assertEquals(side, oneSide.getPaddingRight());

        // the uniform padding wins over the sides
        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.padding, "5px")
                .addAttribute(android.R.attr.paddingLeft, "9px").build();
        HtcEditText uniform = add(new HtcEditText(activity, both));
        // Uniform padding overrides paddingLeft even though both are given.
        assertEquals(5, uniform.getPaddingLeft());
        assertEquals(5, uniform.getPaddingTop());

        // a custom background is left alone by modes
        HtcEditText custom = add(new HtcEditText(activity));
        Drawable own = new ColorDrawable(Color.GRAY);
        custom.setBackground(own);
        custom.setMode(HtcEditText.MODE_DARK_BACKGROUND);
        // The caller's drawable stays in place through the mode change.
        assertEquals(own, custom.getBackground());
    }
}
