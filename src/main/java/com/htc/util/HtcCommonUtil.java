/*
 * Groups observers by change type, creating one observable for a type when its first observer
 * registers. notifyChange treats its argument as a bit mask and passes the context to each group
 * whose type bit is set. For example, 0x05 (TYPE_FONT_SIZE | TYPE_THEME) reaches both the font
 * size and theme groups.
 */
package com.htc.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class HtcCommonUtil {
	static final String TAG = "HtcCommonUtil" ;
	public static final int TYPE_FONT_SIZE = 0x01;
	public static final int TYPE_FONT_STYLE = 0x02;
	public static final int TYPE_THEME = 0x04;
	private static final Map<Integer, ChangeObservable> OBSERVABLES = new HashMap<Integer, ChangeObservable>();

    @Deprecated
    public static void addObserver(int type, Observer o) {
        ChangeObservable co = OBSERVABLES.get(type);
        if (co == null) {
            co = new ChangeObservable();
            OBSERVABLES.put(type, co);
        }
        co.addObserver(o);
    }

    public static void notifyChange(Context context, int type) {
        for (int t : OBSERVABLES.keySet()) {
            if ((type & t) != 0) {
                OBSERVABLES.get(t).notifyObservers(context);
            }
        }
    }

    private static class ChangeObservable extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // Observable delivers nothing unless it is marked changed, so each call sets the flag,
            // notifies, then clears it.
            setChanged();
            super.notifyObservers(data);
            clearChanged();
        }
    }
}
