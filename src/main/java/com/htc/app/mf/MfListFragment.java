/*
 * Wraps a platform ListFragment so that it can serve as an IMfFragment: every pane navigation,
 * lookup, messaging and action-mode call is delegated to an MfAgent owned by the fragment. Each
 * lifecycle override logs a tag via MfLog.v before running the ListFragment implementation.
 * onCreate, onResume and onDetach also call into the agent. Twelve start methods reduce to two
 * agent methods: startFragment, with a next-pane flag and null for any Context or custom tag not
 * given, and startFragmentInCurrentPaneAndStackUp. Key, touch, search and message hooks stay
 * passive unless overridden.
 */
package com.htc.app.mf;

import android.app.Activity;
import android.app.ListFragment;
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

@Deprecated
public class MfListFragment extends ListFragment
                                implements IMfFragment {
    /**
     * The agent is created once per instance, during field initialization with this, so it is
     * ready before any lifecycle or delegated call. It is never replaced.
     */
    private MfAgent mAgent = new MfAgent(this);
    
    @Override
    public View findViewById(View rootView, int id) {
        // The agent does the whole lookup; the arguments are forwarded as given.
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
        // The position comes from the agent; this class holds no copy of it.
        return mAgent.getPosition();
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // The event is logged; nothing else happens for mode.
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
     * The activity key hooks here and below are empty, so forwarded key events have no effect by
     * default.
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
        // The agent is set up before super.onCreate processes savedInstanceState.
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
        // ListFragment's default layout, which contains the list, is returned unless a subclass
        // overrides this method.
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
        // The agent learns of detachment before the ListFragment base runs its own onDetach.
        mAgent.onDetach();
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Logging the flag separates hide transitions from show transitions.
        MfLog.v(this + ", onHiddenChanged, " + hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        MfLog.v(this + ", onInflate");
        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * Returning false leaves the key event unconsumed for other listeners.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        MfLog.v(this + ", onKey");
        return false;
    }

    @Override
    public void onNewArguments(Bundle data) {
        // Arguments arriving this way are only logged, not kept.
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
     * The empty body drops every received message unless a subclass overrides it.
     */
    @Override
    public void onReceiveMessage(Object message) {
    }

    @Override
    public void onResume() {
        MfLog.v(this + ", onResume");
        // The agent's resume step precedes the base class's.
        mAgent.onResume();
        super.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        // false indicates that no search was launched.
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
        // false leaves the touch event unconsumed.
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        MfLog.v(this + ", onWindowStartingActionMode");
        // The agent determines which ActionMode, if any, is returned.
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
     * The empty override means hasMenu never reaches ListFragment's own setHasOptionsMenu.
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
        // false selects the current pane and null means no custom tag. For example,
        // startFragmentInCurrentPane(ctx, "L", b) turns into startFragment(ctx, "L", b, false,
        // null).
        mAgent.startFragment(context, classOrTagName, data, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(context, classOrTagName, data, false, customTagName);
    }

    @Override
    public void startFragmentInCurrentPane(String classOrTagName, Bundle data) {
        // When Context is omitted, null is sent in its place.
        mAgent.startFragment(null, classOrTagName, data, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(String classOrTagName, Bundle data, String customTagName) {
        mAgent.startFragment(null, classOrTagName, data, false, customTagName);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(Context context, String className, Bundle data) {
        // Stacking up goes through a dedicated agent method with no custom-tag form.
        mAgent.startFragmentInCurrentPaneAndStackUp(context, className, data);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(String className, Bundle data) {
        mAgent.startFragmentInCurrentPaneAndStackUp(null, className, data);
    }

    @Override
    public void startFragmentInNextPane(Context context, String classOrTagName, Bundle data) {
        // The mapping mirrors the current-pane overloads, with the flag set to true for the next
        // pane.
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
