/*
 * Stand-in for the outside autotest middleware's event (outside code that can't be had): one text command,
 * "action arg1 arg2", that the middleware sends to a controller. Not shipped in the library's jar.
 */
package com.htc.lib1.autotest.middleware;

public class CSREvent {
    private final String mCommand;

    public CSREvent(String command) {
        mCommand = command;
    }

    @Override
    public String toString() {
        return mCommand;
    }
}
