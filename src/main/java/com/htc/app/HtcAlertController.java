package com.htc.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The content of an alert dialog: the title and message it shows, and the dialog itself.
 */
public class HtcAlertController {
    private final Dialog mDialog;
    private CharSequence mTitle;
    private CharSequence mMessage;

    public HtcAlertController(Dialog dialog) {
        mDialog = dialog;
    }

    public DialogInterface getDialogInterface() {
        return mDialog;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        mDialog.setTitle(title);
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    /** Shown as the dialog's message when the dialog is an AlertDialog. */
    public void setMessage(CharSequence message) {
        mMessage = message;
        if (mDialog instanceof AlertDialog) {
            ((AlertDialog) mDialog).setMessage(message);
        }
    }

    public CharSequence getMessage() {
        return mMessage;
    }
}
