package com.htc.widget;

/**
 * Modes of the input fields.
 */
public class HtcInputFieldUtil {

    /**
     * The MODE_* value of an XML mode: 0 bright, 1 dark, 2 bright full; anything else is bright.
     */
    public static int mapXMLMode(int xmlMode) {
        switch (xmlMode) {
            case HtcEditText.MODE_DARK_BACKGROUND:
            case HtcEditText.MODE_BRIGHT_FULL_BACKGROUND:
                return xmlMode;
            default:
                return HtcEditText.MODE_BRIGHT_BACKGROUND;
        }
    }

    /**
     * The text appearance of an editor in the mode: light text on the dark background, dark text
     * otherwise.
     */
    public static int getDefaultFontStyleByMode(int mode) {
        return mode == HtcEditText.MODE_DARK_BACKGROUND ? com.htc.R.style.TextAppearance_InputField_Dark
                : com.htc.R.style.TextAppearance_InputField;
    }
}
