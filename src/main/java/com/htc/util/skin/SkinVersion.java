/*
 * Works out a packed skin version code for the current device from the OS level, the screen's real
 * resolution and two values read from a customization reader. getSkinVersionCode calls
 * getSkinVersion, which builds a string key from getOSVersionName, the device type, a resolution
 * label and the version string, then looks it up in the table filled by initHashMap. The result is
 * cached in a static field, so the display and reader are only consulted until a lookup succeeds.
 */
package com.htc.util.skin;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.htc.customization.HtcCustomizationManager;
import com.htc.customization.HtcCustomizationReader;

import java.util.HashMap;

/**
 * Every member is static; the class holds no per-instance state.
 */
class SkinVersion {
    /**
     * Zero means "not yet found": a failed lookup leaves it at 0, so the next call with a context
     * tries again.
     */
    private static int mSkinVersion = 0;
    private static int mDevice = 0;
    /**
     * These four stay at 0 in the code shown, so only the skin version contributes to the packed
     * code.
     */
    private static int mProject = 0;
    private static int mType = 0;
    private static int mStepping = 0;
    private static Display mDisplay = null;
    private static HashMap<String, Integer> mHashMap;
    private static String OS_GB = "GB";
    private static String OS_HC = "HC";
    private static String OS_ICS = "ICS";
    private static String OS_JB = "JB";
    private static String PHONE = "1";
    private static String TABLET = "2";
    private static String WVGA = "WVGA";
    private static String WVGA_LARGE = "WVGA-LARGE";
    private static String HD = "HD";
    private static String FULL_HD = "FULL-HD";
    private static String HVGA = "HVGA";
    private static String QHD = "QHD";
    private static String WSVGA = "WSVGA";
    private static String WXGA = "WXGA";
    private static String SENSE40 = "4.0";
    private static String SENSE45 = "4.5";
    private static String SENSE45a = "4.5a";
    private static String SENSE50 = "5.0";
    private static final String CUSTOMIZATION_READER_NAME = "Android_Core_Framework";
    private static final HtcCustomizationReader sCustomizationReader;
    private static final String DEVICE_TYPE = "device_type";
    private static final String SENSE_VERSION = "sense_version";
    
    static {
        sCustomizationReader = HtcCustomizationManager.getInstance().getCustomizationReader(CUSTOMIZATION_READER_NAME, 1, true);
        initHashMap();
    }
    
    /**
     * Maps the SDK level to a label, e.g. 10 gives GB, 13 gives HC, 15 gives ICS and 16 or higher
     * gives JB.
     */
    private static final String getOSVersionName() {
        int sdkInt = Build.VERSION.SDK_INT;
        String name;
        if (sdkInt < 11) {
            name = OS_GB;
        } else if(sdkInt < 14) {
            name = OS_HC;
        } else if(sdkInt < 16) {
            name = OS_ICS;
        } else {
            name = OS_JB;
        }
        
        return name;
    }
    
    /**
     * With a null context, or once a value is cached, this returns the cached value without
     * touching the display.
     */
    private static final int getSkinVersion(Context context) {
        if (context != null && mSkinVersion == 0) {
            int shortSide = 0;
            int longSide = 0;
            int deviceType = 0;
            String resolution = "";
            if (mDisplay == null) {
                mDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
            }
            
            Point size = new Point();
            mDisplay.getRealSize(size);
            int x = size.x;
            int y = size.y;
            // Sorting the sides makes the match independent of rotation: 720x1280 and 1280x720
            // both give HD.
            if (y > x) {
                shortSide = x;
            } else {
                shortSide = y;
            }
            
            if (y > x) {
                longSide = y;
            } else {
                longSide = x;
            }
            
            // Any size not listed leaves the label empty, so the key matches no table entry and
            // the result stays 0.
            if (longSide == 480 && shortSide == 320) {
                resolution = HVGA;
            } else if (longSide == 800 && shortSide == 480) {
                resolution = WVGA;
            } else if (longSide == 960 && shortSide == 540) {
                resolution = QHD;
            } else if (longSide == 1280 && shortSide == 720) {
                resolution = HD;
            } else if (longSide == 1920 && shortSide == 1080) {
                resolution = FULL_HD;
            } else if (longSide == 1280 && shortSide == 800) {
                resolution = WXGA;
            }
            
            // The defaults apply when the reader has no value; the default version string appears
            // in no table key, so a missing value yields 0.
            deviceType = sCustomizationReader.readInteger(DEVICE_TYPE, 1);
            String senseVersion = sCustomizationReader.readString(SENSE_VERSION, SENSE50);
            // Example: SDK 16, type 1, 1080x1920 and "4.5" give the key "JB1FULL-HD4.5", which
            // maps to 26.
            String key = getOSVersionName() + String.valueOf(deviceType) + resolution + senseVersion;
            Integer skinVersion = mHashMap.get(key);
            if (skinVersion != null) {
                mSkinVersion = skinVersion;
            }
        }
        
        return mSkinVersion;
    }
    
    static final int getSkinVersionCode(Context context) {
        int skinVersion = getSkinVersion(context);
        // Layout from the top: type at bit 28, skin version at bit 20, device at bit 12, project
        // at bit 4, stepping in the low four bits; a skin version of 22 alone packs to 23068672.
        return mType << 28 | skinVersion << 20 | mDevice << 12 | mProject << 4 | mStepping;
    }
    
    /**
     * Keys concatenate OS label, device type digit, resolution label and version string in the
     * same order getSkinVersion builds them.
     */
    private static final void initHashMap() {
        mHashMap = new HashMap<>();
        mHashMap.put(OS_ICS + PHONE + WVGA + SENSE40, Integer.valueOf(17));
        mHashMap.put(OS_ICS + PHONE + HD + SENSE40, Integer.valueOf(18));
        mHashMap.put(OS_ICS + PHONE + HVGA + SENSE40, Integer.valueOf(19));
        mHashMap.put(OS_ICS + PHONE + QHD + SENSE40, Integer.valueOf(20));
        mHashMap.put(OS_JB + PHONE + WVGA + SENSE45a, Integer.valueOf(21));
        mHashMap.put(OS_JB + PHONE + HD + SENSE45, Integer.valueOf(22));
        mHashMap.put(OS_JB + PHONE + HVGA + SENSE45, Integer.valueOf(23));
        mHashMap.put(OS_JB + PHONE + QHD + SENSE45, Integer.valueOf(24));
        mHashMap.put(OS_JB + PHONE + WVGA + SENSE45, Integer.valueOf(25));
        mHashMap.put(OS_JB + PHONE + FULL_HD + SENSE45, Integer.valueOf(26));
    }
}
