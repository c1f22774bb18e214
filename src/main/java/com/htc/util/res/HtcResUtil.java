package com.htc.util.res;

import android.content.Context;

import java.util.Locale;

/**
 * Locale-dependent text rules.
 */
public class HtcResUtil {

    /**
     * True when labels are shown in capitals for the current locale, that is when its script has
     * letter case.
     */
    public static boolean isInAllCapsLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getDisplayLanguage(locale);
        return !language.toUpperCase(locale).equals(language.toLowerCase(locale));
    }
}
