/*
 * Offers the platform CheckBox under the library's name, passing both the code-only and the
 * inflation constructor straight through.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A two-state button with a check mark.
 */
public class HtcCompoundButton extends CheckBox {

    public HtcCompoundButton(Context context) {
        super(context);
    }

    public HtcCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
