/*
 * Stand-in for the vendor's customization manager (outside code that can't be had): hands out readers of the
 * device's customization values. The library compiles against it; it is not shipped in the library's jar.
 */
package com.htc.customization;

public class HtcCustomizationManager {
    private static final HtcCustomizationManager sInstance = new HtcCustomizationManager();

    public static HtcCustomizationManager getInstance() {
        return sInstance;
    }

    /**
     * A reader of the customization values filed under name.
     */
    public HtcCustomizationReader getCustomizationReader(String name, int type, boolean cached) {
        return new HtcCustomizationReader(name);
    }
}
