/*
 * Adapts the internal carousel fragment to the IMfFragment contract so it can act as a pane in the
 * multi-pane framework. Pane work such as starting, finishing, messaging and locating fragments is
 * handed to a private MfAgent that holds this fragment. The context-less overloads supply null,
 * and the next-pane overloads differ from the current-pane ones only by the flag passed to the
 * agent. Lifecycle and menu callbacks log and defer to the superclass, while onCreate, onResume
 * and onDetach also inform the agent beforehand. Tab changes refresh the options menu through a
 * listener fixed in the constructor.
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

import com.htc.fragment.widget.CarouselHost;
import com.htc.fragment.widget.CarouselInternalFragment;

@Deprecated
public class MfCarouselInternalFragment extends CarouselInternalFragment implements
        IMfFragment {
    /**
     * Creating the agent with this instance during field setup is fine because it only keeps the
     * reference; the Fragment casts inside it happen when its methods run.
     */
    private MfAgent mAgent = new MfAgent(MfCarouselInternalFragment.this);

    public MfCarouselInternalFragment(final String tabSpecTag) {
        super(tabSpecTag);

        // Goes straight to the superclass, since this class overrides setOnTabChangedListener with
        // an empty body.
        super.setOnTabChangedListener(new CarouselHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The fragment has no activity when it is not attached, in which case the menu
                // refresh is skipped; otherwise any Activity's menu is invalidated.
                Activity activity = getActivity();
                if (activity != null) {
                    MfLog.d("carousel on tab changed");
                    activity.invalidateOptionsMenu();
                }
            }

        });
    }

    @Override
    public View findViewById(View view, int id) {
        return mAgent.findViewById(view, id);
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
    public IMfFragment getMfFragmentInPane(int position) {
        return mAgent.getMfFragmentInPane(position);
    }

    @Override
    public IMfFragment getParent() {
        return mAgent.getParent();
    }

    @Override
    public int getPosition() {
        return mAgent.getPosition();
    }

    /**
     * The activity key callbacks do nothing unless a subclass overrides them.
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

    /**
     * Logging is the only effect; a subclass must override this to use the new arguments.
     */
    @Override
    public void onNewArguments(Bundle args) {
        MfLog.v(this + ", onNewArguments");
    }

    /**
     * Messages arriving here are discarded unless overridden.
     */
    @Override
    public void onReceiveMessage(Object msg) {
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        MfLog.v(this + ", onActionModeFinished");
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        MfLog.v(this + ", onActionModeStarted");
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        MfLog.v(this + ", onWindowStartingActionMode");
        // Null when not inside an MfMainActivity; otherwise the result of the activity's
        // superOnWindowStartingActionMode.
        return mAgent.onWindowStartingActionMode(callback);
    }

    @Override
    public void registerOnKeyListener(View view) {
        mAgent.registerOnKeyListener(view);
    }

    @Override
    public void registerOnTouchListener(View view) {
        mAgent.registerOnTouchListener(view);
    }

    @Override
    public void sendMessageToNextPane(Object msg) {
        mAgent.sendMessageToNextPane(msg);
    }

    @Override
    public void sendMessageToPreviousPane(Object msg) {
        mAgent.sendMessageToPreviousPane(msg);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return mAgent.startActionMode(callback);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String fragmentName, Bundle args) {
        // Current-pane start: the host's own position is the target and no title is given.
        mAgent.startFragment(context, fragmentName, args, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String fragmentName, Bundle args,
            String title) {
        mAgent.startFragment(context, fragmentName, args, false, title);
    }

    @Override
    public void startFragmentInCurrentPane(String fragmentName, Bundle args) {
        // The Context argument is replaced by null for the main activity.
        mAgent.startFragment(null, fragmentName, args, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(String fragmentName, Bundle args, String title) {
        mAgent.startFragment(null, fragmentName, args, false, title);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(Context context, String fragmentName,
            Bundle args) {
        mAgent.startFragmentInCurrentPaneAndStackUp(context, fragmentName, args);
    }

    @Override
    public void startFragmentInCurrentPaneAndStackUp(String fragmentName, Bundle args) {
        mAgent.startFragmentInCurrentPaneAndStackUp(null, fragmentName, args);
    }

    @Override
    public void startFragmentInNextPane(Context context, String fragmentName, Bundle args) {
        // Next-pane start: the agent adds one to the host's position, so a host at 2 opens the
        // fragment at 3.
        mAgent.startFragment(context, fragmentName, args, true, null);
    }

    @Override
    public void startFragmentInNextPane(Context context, String fragmentName, Bundle args,
            String title) {
        mAgent.startFragment(context, fragmentName, args, true, title);
    }

    @Override
    public void startFragmentInNextPane(String fragmentName, Bundle args) {
        mAgent.startFragment(null, fragmentName, args, true, null);
    }

    @Override
    public void startFragmentInNextPane(String fragmentName, Bundle args, String title) {
        mAgent.startFragment(null, fragmentName, args, true, title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MfLog.v(this + ", onActivityCreated");
        super.onActivityCreated(savedInstanceState);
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
        // Arming the agent before the superclass runs means the first resume that finds the main
        // activity invalidates the options menu once.
        mAgent.onCreate();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MfLog.v(this + ", onCreateView");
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
        // Called ahead of super.onDetach(), so leftover key-callback registrations throw here
        // before the superclass detach runs.
        mAgent.onDetach();
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        MfLog.v(this + ", onHiddenChanged, " + hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        MfLog.v(this + ", onInflate");
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onPause() {
        MfLog.v(this + ", onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        MfLog.v(this + ", onResume");
        // Lets the agent request any pending menu invalidation ahead of the superclass resume.
        mAgent.onResume();
        super.onResume();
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
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        MfLog.v(this + ", onKey");
        // False means the key event is not consumed; this is the listener installed by
        // registerOnKeyListener.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are never consumed, so registered views keep their own touch handling.
        return false;
    }

    /**
     * Empty, so every call to it, whether from callers or the superclass, is ignored.
     */
    public void setHasOptionsMenu(boolean hasMenu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MfLog.v(this + ", onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MfLog.v(this + ", onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MfLog.v(this + ", onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * The argument is dropped, leaving the constructor's listener as the only tab-change handler.
     */
    @Override
    public void setOnTabChangedListener(CarouselHost.OnTabChangeListener l) {
    }
}
