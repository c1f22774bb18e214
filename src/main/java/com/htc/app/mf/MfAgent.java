/*
 * Carries out pane-related requests for a fragment that implements IMfFragment, mostly by
 * forwarding them to the hosting MfMainActivity. Most methods first resolve the main activity and
 * the host's pane position. They then call the activity with that position, with the pane just
 * above or below it, or with the host itself. When the host is not inside an MfMainActivity they
 * return early, with null or -1 where a value is expected. The main activity and the first-level
 * id are cached after the first successful lookup, and the host must forward onCreate and onResume
 * here for the deferred menu refresh to happen.
 */
package com.htc.app.mf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewParent;

class MfAgent {
    /**
     * Several methods cast this to Fragment, so the host must also be a Fragment subclass or those
     * calls throw ClassCastException.
     */
    private IMfFragment mHost = null;

    MfAgent(IMfFragment host) {
        mHost = host;
    }

    /**
     * Searches the given view if there is one, otherwise the host's own root view, and falls back
     * to the whole main activity only when neither exists; a view that lacks the id yields null
     * with no fallback.
     */
    public View findViewById(View view, int id) {
        if (view == null) {
            view = ((Fragment) mHost).getView();
        }
        if (view != null) {
            return view.findViewById(id);
        }
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            return mainActivity.findViewById(id);
        }
        return null;
    }

    void finishFragmentInNextPane() {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // Targets the pane one past the host's; e.g. a host at position 1 finishes the fragment at
        // position 2.
        mainActivity.finishFragment(1 + getPosition());
    }

    void finishSelf() {
        if (((Fragment) mHost).isRemoving()) return;
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.finishFragment(getPosition());
    }

    // first level id will not be changed once obtained.
    private int mFirstLevelId = -1;
    /**
     * Only a value other than -1 is cached, so with no main activity, or when the activity reports
     * -1, the next call asks again.
     */
    int getFirstLevelId() {
        if (mFirstLevelId != -1) {
            return mFirstLevelId;
        }
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return -1;
        }
        mFirstLevelId = mainActivity.getFirstLevelId(mHost);
        return mFirstLevelId;
    }

    private MfMainActivity mMainActivity = null;
    /**
     * Caches only an MfMainActivity; before attach getActivity() is null, the instanceof test
     * fails and null is returned uncached, so a later call can still find it.
     */
    MfMainActivity getMainActivity () {
        if (mMainActivity != null) {
            return mMainActivity;
        }
        Activity activity = ((Fragment) mHost).getActivity();
        if (activity instanceof MfMainActivity) {
            mMainActivity = (MfMainActivity) activity;
            return mMainActivity;
        }
        else {
            return null;
        }
    }

    IMfFragment getMfFragmentInPane(int position) {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return null;
        }
        return mainActivity.getMfFragmentInPane(position);
    }

    /**
     * Walks up from the host's root view, starting at its grandparent, and looks each ancestor's
     * id up in the host's FragmentManager. The first match that is an IMfFragment is returned and
     * other fragments are passed over; a null or non-View parent ends the walk with null.
     */
    IMfFragment getParent () {
        View view = ((Fragment) mHost).getView();
        if (view == null) {
            return null;
        }
        ViewParent pvp = view.getParent();
        if (pvp != null && pvp instanceof View) {
            View v = (View) pvp;
            FragmentManager fm = ((Fragment) mHost).getFragmentManager();
            while (true) {
                ViewParent vp = v.getParent();
                if (vp == null) {
                    return null;
                }
                if (!(vp instanceof View)) {
                    return null;
                }
                v = (View) vp;
                Fragment f = fm.findFragmentById(v.getId());
                if (f != null) {
                    if (f instanceof IMfFragment) {
                        return (IMfFragment) f;
                    }
                }
            }
        } else {
            return null;
        }
    }

    int getPosition () {
        MfMainActivity mainActivity =getMainActivity();
        if (mainActivity == null) {
            return -1;
        }
        return mainActivity.getPositionById(getFirstLevelId());
    }

    void onCreate() {
        mUpdateMenuLater = true;
    }

    /**
     * Throws while the host is still registered for any of the three activity key callbacks, so a
     * fragment must unregister from them before it detaches.
     */
    void onDetach () {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            if (mainActivity.isListeningOnActivityDispatchKey(mHost)) {
                throw new RuntimeException(mHost + " is still listening OnActivityDispatchKey()");
            }
            if (mainActivity.isListeningOnActivityKeyDown(mHost)) {
                throw new RuntimeException(mHost + " is still listening OnActivityKeyDown()");
            }
            if (mainActivity.isListeningOnActivityKeyUp(mHost)) {
                throw new RuntimeException(mHost + " is still listening OnActivityKeyUp()");
            }
        }
    }

    void onResume () {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // The flag set by onCreate is cleared only after a refresh, so a resume with no main
        // activity leaves it armed for the next one.
        if (mUpdateMenuLater) {
            mainActivity.invalidateOptionsMenu();
            mUpdateMenuLater = false;
        }
    }

    private boolean mUpdateMenuLater = false;

    ActionMode onWindowStartingActionMode (ActionMode.Callback callback) {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return null;
        }
        else {
            return mainActivity.superOnWindowStartingActionMode(callback);
        }
    }

    void registerOnKeyListener(View view) {
        if (view != null) {
            // Focusable in touch mode plus a focus request lets the view receive key events; the
            // host itself is the listener.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(mHost);
        }
    }

    void registerOnTouchListener(View view) {
        if (view != null) {
            view.setOnTouchListener(mHost);
        }
    }

    void sendMessageToNextPane(Object msg) {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.deliverMessage(msg, 1 + getPosition());
    }

    void sendMessageToPreviousPane(Object msg) {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // E.g. a host at position 2 sends to 1; at position 0 the target passed on is -1.
        mainActivity.deliverMessage(msg, -1 + getPosition());
    }

    ActionMode startActionMode (ActionMode.Callback callback) {
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return null;
        }
        else {
            return mainActivity.startActionMode(mHost, callback);
        }
    }

    void startFragment (Context context, String fragmentName, Bundle args, boolean isAtNextPane, String title) {
        if (((Fragment) mHost).isRemoving()) return;
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // A host at position 1 opens the fragment at 2 when isAtNextPane is set, otherwise at 1.
        int position = getPosition();
        if (isAtNextPane) {
            position = position + 1;
        }
        mainActivity.startFragment(context, fragmentName, args, position, title, false);
    }

    void startFragmentInCurrentPaneAndStackUp (Context context, String fragmentName, Bundle args) {
        if (((Fragment) mHost).isRemoving()) return;
        MfMainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.startFragmentAndStackUp(context, fragmentName, args, getPosition());
        }
    }
}
