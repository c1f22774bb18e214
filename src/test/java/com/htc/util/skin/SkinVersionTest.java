/*
 * Runs under Robolectric on a 360x640 dp xxhdpi screen (1080x1920 px at 3x), with the version
 * system property overridden. It checks the skin version code that getSkinVersionCode returns for
 * the application context.
 */
package com.htc.util.skin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SkinVersionTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void fullHdPhoneOfSense45IsSkin26() {
        ShadowSystemProperties.override("ro.customization.Android_Core_Framework.sense_version", "4.5");
        // The expected code is 26 shifted left by 20 bits, which is 27262976, so its low 20 bits
        // are zero.
        assertEquals(26 << 20, SkinVersion.getSkinVersionCode(RuntimeEnvironment.getApplication()));
    }
}
