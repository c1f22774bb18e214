/*
 * Stand-in for the outside autotest middleware's controller base (outside code that can't be had). The
 * middleware holds one controller per widget under test, reads its spy and injects text commands on the
 * controller's handler. Not shipped in the library's jar.
 */
package com.htc.lib1.autotest.middleware;

import android.os.Handler;

public abstract class CSRController {
    /** target is the widget that the controller drives. */
    public CSRController(Object target, Handler handler) {
    }

    public abstract String[] genActionString(CSREvent event);

    public abstract Handler getHandler();

    public abstract ISRSpy getSpy();

    public abstract void injectEvent(CSREvent event);
}
