package com.htc.app.mf;

import android.util.Log;

/**
 * The multi-pane framework's log, under the tag "MfLog".
 */
class MfLog {
    private static final String TAG = "MfLog";

    static void v(String msg) {
        Log.v(TAG, msg);
    }

    static void d(String msg) {
        Log.d(TAG, msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }
}
