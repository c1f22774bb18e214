/*
 * Applies a TextAppearance style's size, colour and typeface to a TextPaint. Also tests whether
 * the current locale's language name has distinct upper and lower case.
 */
package com.htc.util.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Locale;

/**
 * Text appearances and locale-dependent text rules.
 */
public class HtcResUtil {

    /**
     * Gives paint the text size, colour and typeface of a TextAppearance style.
     */
    public static void setTextAppearance(Context context, int styleResId, TextPaint paint) {
        // The attribute order fixes the indexes used below: 0 size, 1 typeface, 2 text style, 3
        // colour, 4 font family.
        TypedArray appearance = context.obtainStyledAttributes(styleResId, new int[] {
                android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
                android.R.attr.textColor, android.R.attr.fontFamily});
        int size = appearance.getDimensionPixelSize(0, 0);
        // A missing or zero size leaves the paint's size unchanged.
        if (size > 0) {
            paint.setTextSize(size);
        }
        ColorStateList color = appearance.getColorStateList(3);
        if (color != null) {
            // Only the state list's default colour is used.
            paint.setColor(color.getDefaultColor());
        }
        String family = appearance.getString(4);
        int style = appearance.getInt(2, Typeface.NORMAL);
        Typeface base = family != null ? Typeface.create(family, Typeface.NORMAL) : null;
        // A font family wins. The typeface enum is used only when no family is given or creating
        // it returned null: 1 sans-serif, 2 serif, 3 monospace. Any other value leaves base null,
        // and Typeface.create then uses the default family with the style.
        if (base == null) {
            switch (appearance.getInt(1, 0)) {
                case 1:
                    base = Typeface.SANS_SERIF;
                    break;
                case 2:
                    base = Typeface.SERIF;
                    break;
                case 3:
                    base = Typeface.MONOSPACE;
                    break;
                default:
                    break;
            }
        }
        paint.setTypeface(Typeface.create(base, style));
        appearance.recycle();
    }

    /**
     * True when labels are shown in capitals for the current locale, that is when its script has
     * letter case.
     */
    public static boolean isInAllCapsLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // The language's own name is the test. For example, French gives "français", which
        // uppercases to "FRANÇAIS" and differs from its lowercase form, so the result is true. A
        // name in a script without case maps to itself, giving false.
        String language = locale.getDisplayLanguage(locale);
        return !language.toUpperCase(locale).equals(language.toLowerCase(locale));
    }
}
