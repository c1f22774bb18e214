/*
 * Stand-in for the vendor's settings addition to the platform (outside code that can't be had): reads a
 * boolean system setting through the platform's Settings.System. Not shipped in the library's jar.
 */
package android.provider;

import android.content.ContentResolver;

public class HtcISettingsSystem {

    public static class Agent {
        /** The setting as a boolean (non-zero is true); def when it is not set. */
        public static boolean getBoolean(ContentResolver resolver, String name, boolean def) {
            return Settings.System.getInt(resolver, name, def ? 1 : 0) != 0;
        }
    }
}
