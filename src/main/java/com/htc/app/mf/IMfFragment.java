package com.htc.app.mf;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;

/**
 * A fragment shown in a pane of an MfMainActivity. It reaches the other panes and the activity
 * through these calls, and the activity tells it of keys, messages, searches and action modes. Its
 * implementers are android.app.Fragment subclasses.
 */
public interface IMfFragment extends View.OnKeyListener, View.OnTouchListener {

    /** The view with the id under rootView, else under this fragment's view, else the activity's. */
    View findViewById(View rootView, int id);

    void finishFragmentInNextPane();

    void finishSelf();

    MfMainActivity getMainActivity();

    IMfFragment getMfFragmentInPane(int paneId);

    /** The pane fragment whose view holds this one's, or null. */
    IMfFragment getParent();

    /** The pane this fragment is shown in, or -1. */
    int getPosition();

    void onActionModeStarted(ActionMode mode);

    void onActionModeFinished(ActionMode mode);

    void onActivityDispatchKey(KeyEvent event);

    void onActivityKeyDown(int keyCode, KeyEvent event);

    void onActivityKeyUp(int keyCode, KeyEvent event);

    /** Called when the fragment is started again, reused, with new arguments. */
    void onNewArguments(Bundle data);

    void onReceiveMessage(Object message);

    boolean onSearchRequested();

    ActionMode onWindowStartingActionMode(ActionMode.Callback callback);

    void registerOnKeyListener(View v);

    void registerOnTouchListener(View v);

    void sendMessageToNextPane(Object message);

    void sendMessageToPreviousPane(Object message);

    ActionMode startActionMode(ActionMode.Callback callback);

    void startFragmentInCurrentPane(Context context, String classOrTagName, Bundle data);

    void startFragmentInCurrentPane(Context context, String classOrTagName, Bundle data, String customTagName);

    void startFragmentInCurrentPane(String classOrTagName, Bundle data);

    void startFragmentInCurrentPane(String classOrTagName, Bundle data, String customTagName);

    void startFragmentInCurrentPaneAndStackUp(Context context, String className, Bundle data);

    void startFragmentInCurrentPaneAndStackUp(String className, Bundle data);

    void startFragmentInNextPane(Context context, String classOrTagName, Bundle data);

    void startFragmentInNextPane(Context context, String classOrTagName, Bundle data, String customTagName);

    void startFragmentInNextPane(String classOrTagName, Bundle data);

    void startFragmentInNextPane(String classOrTagName, Bundle data, String customTagName);
}
