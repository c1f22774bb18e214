/*
 * Checks, with native graphics so that drawn pixels can be read back, that a single-choice list of
 * HtcRadioTextView rows checks only the clicked row. It also checks that the checked row keeps
 * right padding for its radio and paints the radio's centre in the theme's colorPrimary. The
 * adapter reuses convertView by casting it, so every row the list holds is an HtcRadioTextView.
 * radioCentre draws a row into a bitmap and samples one pixel from it.
 */
package com.htc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtcRadioTextViewTest {
    @Test
    public void theClickedRowOfASingleChoiceListIsCheckedAndTinted() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // The theme is set before the list and its rows are built, so the rows and the
        // colorPrimary lookup below read the same theme.
        activity.setTheme(com.htc.R.style.Theme_HTC_DeviceDefault);
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Resource id 0 is never used because getView is overridden and builds rows in code.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] {"one", "two", "three"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                HtcRadioTextView row = convertView != null ? (HtcRadioTextView) convertView
                        : new HtcRadioTextView(activity);
                row.setText(getItem(position));
                return row;
            }
        });
        activity.setContentView(list);
        controller.start().resume().visible();
        // The list lays out its rows only once the activity is visible and the main looper has
        // run, so getChildAt would return null before this.
        shadowOf(Looper.getMainLooper()).idle();

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are fetched again after idling, once any relayout the click caused has finished.
        HtcRadioTextView checked = (HtcRadioTextView) list.getChildAt(1);
        HtcRadioTextView other = (HtcRadioTextView) list.getChildAt(0);
        assertTrue(checked.isChecked());
        assertFalse(other.isChecked());
        assertTrue(checked.getPaddingRight() > 0); // room for the radio at the end

        TypedValue primary = new TypedValue();
        // resolveRefs is true, so data holds the final colour int rather than a reference to it.
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, radioCentre(checked));
        assertNotEquals(primary.data, radioCentre(other));

        list.performItemClick(list.getChildAt(2), 2, 2);
        // No idle runs here, so the earlier row must lose its check as soon as the new choice is
        // made.
        assertFalse(checked.isChecked());
    }

    /**
     * Walks left along the middle pixel row from the right edge past fully transparent pixels
     * (value 0) to the ring's right edge, then steps back half the ring's intrinsic width. For
     * example, with the first opaque pixel at x=280 and a ring 40 wide, it samples x=260.
     */
    private static int radioCentre(HtcRadioTextView row) {
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        int x = row.getWidth() - 1;
        while (x > 0 && bitmap.getPixel(x, row.getHeight() / 2) == 0) {
            x--; // to the ring's right edge
        }
        int ring = row.getContext().getDrawable(com.htc.R.drawable.common_circle_outer).getIntrinsicWidth();
        return bitmap.getPixel(x - ring / 2, row.getHeight() / 2);
    }
}
