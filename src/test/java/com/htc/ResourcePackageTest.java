/*
 * Checks that R.dimen.margin_M2 has the literal id 0x02050001, and that this id resolves, both as
 * a pixel size and as a resource name, inside the com.htc package.
 */
package com.htc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcePackageTest {

    @Test
    public void literalVendorIdResolvesFromTheSharedLibraryPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x02050001, R.dimen.margin_M2);
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.margin_M2),
                context.getResources().getDimensionPixelSize(0x02050001));
        assertEquals("com.htc:dimen/margin_M2", context.getResources().getResourceName(0x02050001));
    }
}
