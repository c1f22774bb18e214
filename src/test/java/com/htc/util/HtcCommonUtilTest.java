/*
 * Checks that HtcCommonUtil.notifyChange reaches observers whose registered type bit is in the
 * change mask, and skips the rest. One observer is registered for the theme type and one for the
 * font-style type, and each counts its calls in its own slot of heard.
 */
package com.htc.util;

import static org.junit.Assert.assertEquals;

import java.util.Observable;
import java.util.Observer;
import org.junit.Test;

public class HtcCommonUtilTest {

    @Test
    public void observersHearTheTypesOfTheMask() {
        final int[] heard = new int[2];
        HtcCommonUtil.addObserver(HtcCommonUtil.TYPE_THEME, new Observer() {
            public void update(Observable o, Object data) {
                heard[0]++;
            }
        });
        HtcCommonUtil.addObserver(HtcCommonUtil.TYPE_FONT_STYLE, new Observer() {
            public void update(Observable o, Object data) {
                heard[1]++;
            }
        });
        // The mask ORs font size with theme. The theme observer should hear it once, and the
        // font-style observer not at all.
        HtcCommonUtil.notifyChange(null, HtcCommonUtil.TYPE_FONT_SIZE | HtcCommonUtil.TYPE_THEME);
        assertEquals(1, heard[0]);
        assertEquals(0, heard[1]);
    }
}
