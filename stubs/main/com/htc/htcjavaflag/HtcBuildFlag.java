/*
 * Stand-in for the vendor's build flag class (outside code that can't be had). The library compiles against it;
 * it is not shipped in the library's jar.
 */
package com.htc.htcjavaflag;

public class HtcBuildFlag {
    /** Debug logging switch of the vendor build; off. */
    public static boolean Htc_DEBUG_flag = false;
}
