package com.htc.widget;

import android.app.ActionBar;
import android.app.Activity;

/**
 * The action bar of an activity, as the carousel and the multi-pane framework hold it.
 */
public class ActionBarExt {
    private final Activity mActivity;
    private final ActionBar mActionBar;

    public ActionBarExt(Activity activity, ActionBar actionBar) {
        mActivity = activity;
        mActionBar = actionBar;
    }
}
