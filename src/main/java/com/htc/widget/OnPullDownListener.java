package com.htc.widget;

/**
 * Told when the user has pulled a view down far enough to ask for a refresh.
 */
public interface OnPullDownListener {
    void onPullDownFinish();
}
