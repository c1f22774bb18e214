/*
 * Gives an HtcListFragment the multi-pane IMfFragment behaviour by handing each navigation,
 * lookup, messaging and action-mode request to a private MfAgent. Lifecycle callbacks log a tag
 * through MfLog.v and then call the HtcListFragment implementation. onCreate, onResume and
 * onDetach additionally inform the agent. The various startFragmentInCurrentPane and
 * startFragmentInNextPane signatures funnel into a single agent method, selected by a boolean pane
 * flag, with null filled in for any Context or custom tag left out. Input hooks and message
 * reception are inert by default.
 */
package com.htc.app.mf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.fragment.app.HtcListFragment;

@Deprecated
public class MfHtcListFragment extends HtcListFragment
                                implements IMfFragment {
    /**
     * The agent is built during field initialization with this fragment as its owner, before the
     * constructor body and before any callback. It is private and set only once.
     */
    private MfAgent mAgent = new MfAgent(this);
    
    @Override
    public View findViewById(View rootView, int id) {
        // The agent performs the lookup; this method adds nothing.
        return mAgent.findViewById(rootView, id);
    }

    @Override
    public void finishFragmentInNextPane() {
        mAgent.finishFragmentInNextPane();
    }

    @Override
    public void finishSelf() {
        mAgent.finishSelf();
    }

    @Override
    public MfMainActivity getMainActivity() {
        return mAgent.getMainActivity();
    }

    @Override
    public IMfFragment getMfFragmentInPane(int paneId) {
        return mAgent.getMfFragmentInPane(paneId);
    }

    @Override
    public IMfFragment getParent() {
        return mAgent.getParent();
    }

    @Override
    public int getPosition() {
        // The position is not stored here; it comes straight from the agent each call.
        return mAgent.getPosition();
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Only a log entry is produced; mode is not used.
        MfLog.v(this + ", onActionModeFinished");
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        MfLog.v(this + ", onActionModeStarted");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MfLog.v(this + ", onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * This hook and the two key hooks after it are empty, so forwarded activity key events are
     * ignored unless overridden.
     */
    @Override
    public void onActivityDispatchKey(KeyEvent event) {
    }

    @Override
    public void onActivityKeyDown(int keyCode, KeyEvent event) {
    }

    @Override
    public void onActivityKeyUp(int keyCode, KeyEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MfLog.v(this + ", onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        MfLog.v(this + ", onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MfLog.v(this + ", onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MfLog.v(this + ", onCreate");
        // The agent call comes first, so agent setup precedes the base class's handling of
        // savedInstanceState.
        mAgent.onCreate();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MfLog.v(this + ", onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MfLog.v(this + ", onCreateView");
        // The view built by the HtcListFragment base is returned unchanged; only a log call is
        // added.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        MfLog.v(this + ", onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MfLog.v(this + ", onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MfLog.v(this + ", onDetach");
        // The agent's detach step runs before the base class's onDetach.
        mAgent.onDetach();
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Including the boolean in the log distinguishes hide calls from show calls.
        MfLog.v(this + ", onHiddenChanged, " + hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        MfLog.v(this + ", onInflate");
        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * A false return means the key event is not consumed and keeps propagating.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        MfLog.v(this + ", onKey");
        return false;
    }

    @Override
    public void onNewArguments(Bundle data) {
        // The new Bundle is logged and otherwise discarded.
        MfLog.v(this + ", onNewArguments");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MfLog.v(this + ", onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        MfLog.v(this + ", onPause");
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MfLog.v(this + ", onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Incoming messages are ignored here; a subclass must override this method to react to them.
     */
    @Override
    public void onReceiveMessage(Object message) {
    }

    @Override
    public void onResume() {
        MfLog.v(this + ", onResume");
        // The agent is resumed ahead of the base class.
        mAgent.onResume();
        super.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search is started.
        return false;
    }

    @Override
    public void onStart() {
        MfLog.v(this + ", onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        MfLog.v(this + ", onStop");
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A false return lets the touch event continue to other handlers.
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        MfLog.v(this + ", onWindowStartingActionMode");
        // The returned ActionMode, possibly none, is whatever the agent chooses.
        return mAgent.onWindowStartingActionMode(callback);
    }

    @Override
    public void registerOnKeyListener(View v) {
        mAgent.registerOnKeyListener(v);
    }

    @Override
    public void registerOnTouchListener(View v) {
        mAgent.registerOnTouchListener(v);
    }

    @Override
    public void sendMessageToNextPane(Object message) {
        mAgent.sendMessageToNextPane(message);
    }

    @Override
    public void sendMessageToPreviousPane(Object message) {
        mAgent.sendMessageToPreviousPane(message);
    }

    /**
     * This overrides the inherited setHasOptionsMenu with nothing, so the hasMenu argument never
     * reaches the base class.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return mAgent.startActionMode(callback);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String classOrTagName, Bundle data) {
        // The flag is false for the current pane and the custom tag is null. For example,
        // startFragmentInCurrentPane(ctx, "A", b) calls startFragment(ctx, "A", b, false, null).
        mAgent.startFragment(context, classOrTagName, data, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(context, classOrTagName, data, false, customTagName);
    }

    @Override
    public void startFragmentInCurrentPane(String classOrTagName, Bundle data) {
        // With no Context supplied, null is passed in its place.
        mAgent.startFragment(null, classOrTagName, data, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(null, classOrTagName, data, false, customTagName);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(Context context, String className, Bundle data) {
        // This is a separate agent method that takes no custom tag.
        mAgent.startFragmentInCurrentPaneAndStackUp(context, className, data);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(String className, Bundle data) {
        mAgent.startFragmentInCurrentPaneAndStackUp(null, className, data);
    }

    @Override
    public void startFragmentInNextPane(Context context, String classOrTagName, Bundle data) {
        // The flag is true for the next pane; the other arguments map as in the current-pane
        // versions.
        mAgent.startFragment(context, classOrTagName, data, true, null);
    }

    @Override
    public void startFragmentInNextPane(Context context, String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(context, classOrTagName, data, true, customTagName);
    }

    @Override
    public void startFragmentInNextPane(String classOrTagName, Bundle data) {
        mAgent.startFragment(null, classOrTagName, data, true, null);
    }

    @Override
    public void startFragmentInNextPane(String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(null, classOrTagName, data, true, customTagName);
    }
}
