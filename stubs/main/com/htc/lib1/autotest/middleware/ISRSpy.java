/*
 * Stand-in for the outside autotest middleware's spy interface (outside code that can't be had): what a
 * controller lets the middleware read of its widget. Not every spy reads everything, so all but the method list
 * answer "unknown" unless a spy overrides them. Not shipped in the library's jar.
 */
package com.htc.lib1.autotest.middleware;

public interface ISRSpy {
    /** The spy's public methods, which the middleware calls by reflection. */
    String[] getMethodList();

    default int getFirstVisiblePosition() {
        return -1;
    }

    default int getLastVisiblePosition() {
        return -1;
    }

    default int getAllItemCount() {
        return -1;
    }

    default boolean isSupportPullDownRefresh() {
        return false;
    }

    default int getGroupCount() {
        return -1;
    }

    default int getChildCount(int groupIndex) {
        return -1;
    }

    default boolean isGroupExpand(int groupIndex) {
        return false;
    }
}
