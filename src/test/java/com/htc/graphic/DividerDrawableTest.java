/*
 * Inflates a DividerDrawable from attributes built in code. It then checks, through the private
 * child field, that the child is laid out at the declared height inside the horizontal padding.
 */
package com.htc.graphic;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Xml;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DividerDrawableTest {

    @Test
    public void inflatedDividerKeepsItsThicknessAndPadsItsChild() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawable, "@com.htc:drawable/focus_indicator")
                .addAttribute(android.R.attr.orientation, "horizontal")
                .addAttribute(android.R.attr.height, "6px")
                .addAttribute(android.R.attr.paddingLeft, "4px")
                .addAttribute(android.R.attr.paddingRight, "10px")
                .build();
        DividerDrawable divider = new DividerDrawable();
        // The four-argument form is the one the platform's drawable inflater calls.
        divider.inflate(res, Xml.newPullParser(), attrs, null);

        // With bounds 100 by 20, paddings 4 and 10 and height 6, the expected child is left 4,
        // right 100 - 10 = 90, top 0 and bottom 0 + 6 = 6.
        divider.setBounds(0, 0, 100, 20);
        // The child drawable is a private field, so it is read by reflection; renaming the field
        // breaks this test.
        java.lang.reflect.Field field = DividerDrawable.class.getDeclaredField("mDrawable");
        field.setAccessible(true);
        Rect child = ((android.graphics.drawable.Drawable) field.get(divider)).getBounds();
        assertEquals(new Rect(4, 0, 90, 6), child);
        assertEquals(6, divider.getIntrinsicHeight());
    }
}
