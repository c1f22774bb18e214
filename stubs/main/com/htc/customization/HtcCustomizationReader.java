/*
 * Stand-in for the vendor's customization reader (outside code that can't be had). A device carries its
 * customization values in system properties here, named "ro.customization.<reader>.<key>"; a key that is not
 * set answers the default the caller passes. The library compiles against it; it is not shipped in its jar.
 */
package com.htc.customization;

import android.os.SystemProperties;

public class HtcCustomizationReader {
    private final String mName;

    HtcCustomizationReader(String name) {
        mName = name;
    }

    private String property(String key) {
        return "ro.customization." + mName + "." + key;
    }

    public int readInteger(String key, int defaultValue) {
        return SystemProperties.getInt(property(key), defaultValue);
    }

    public String readString(String key, String defaultValue) {
        return SystemProperties.get(property(key), defaultValue);
    }
}
