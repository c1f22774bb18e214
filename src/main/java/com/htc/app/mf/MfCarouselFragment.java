/*
 * Lets a carousel fragment take part in the multi-pane framework as an IMfFragment. Every pane
 * operation goes to a private MfAgent built with this fragment. Overloads without a Context pass
 * null, and the current-pane and next-pane variants differ only in the flag handed to the agent.
 * Lifecycle and menu callbacks log and then call the superclass; onCreate, onResume and onDetach
 * also notify the agent first. The constructor installs a tab-change listener that refreshes the
 * options menu, and later attempts to replace it are ignored.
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

import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.CarouselHost;

@Deprecated
public class MfCarouselFragment extends CarouselFragment implements IMfFragment {
    /**
     * The agent only stores this reference when built, so creating it during field initialisation
     * is fine; its casts to Fragment run later, when its methods are called.
     */
    private MfAgent mAgent = new MfAgent(MfCarouselFragment.this);

    public MfCarouselFragment(final String tabSpecTag) {
        super(tabSpecTag);

        // Calls the superclass directly because this class's own setOnTabChangedListener discards
        // its argument.
        super.setOnTabChangedListener(new CarouselHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // getActivity() is null while the fragment is not attached, so the refresh is
                // skipped then; any Activity is refreshed, not only an MfMainActivity.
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
     * The three activity key callbacks ignore their events unless a subclass overrides them.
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
     * Only logs; new arguments have no other effect unless overridden.
     */
    @Override
    public void onNewArguments(Bundle args) {
        MfLog.v(this + ", onNewArguments");
    }

    /**
     * Received messages are dropped unless a subclass overrides this.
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
        // Yields null when the host activity is not an MfMainActivity; otherwise the activity's
        // superOnWindowStartingActionMode decides.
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
        // Current pane: the agent uses the host's position unchanged and passes the null title
        // through.
        mAgent.startFragment(context, fragmentName, args, false, null);
    }

    @Override
    public void startFragmentInCurrentPane(Context context, String fragmentName, Bundle args,
            String title) {
        mAgent.startFragment(context, fragmentName, args, false, title);
    }

    @Override
    public void startFragmentInCurrentPane(String fragmentName, Bundle args) {
        // With no Context given, null goes to the main activity in its place.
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
        // Next pane: the agent targets the host's position plus one, e.g. 0 becomes 1.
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
        // Arms the agent's one-time menu refresh before the superclass runs, so the first onResume
        // that finds the main activity invalidates the menu.
        mAgent.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MfLog.v(this + ", onCreateView");
        return super
                .onCreateView(inflater, container, savedInstanceState);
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
        // Runs before super.onDetach(), so a fragment still registered for activity key callbacks
        // throws here and the superclass detach is never reached.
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
        // The agent runs first, so any pending menu invalidation is requested before the
        // superclass resume logic.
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
        // Returning false leaves the key event unconsumed, so the view's normal handling
        // continues; registerOnKeyListener makes this method the view's listener.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // False leaves every touch unconsumed, so views registered through registerOnTouchListener
        // keep their usual touch handling.
        return false;
    }

    /**
     * Any call, including one dispatched from a superclass, has no effect because this override is
     * empty.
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
     * Discarding the argument keeps the constructor's menu-refreshing listener in place for the
     * fragment's whole life.
     */
    @Override
    public void setOnTabChangedListener(CarouselHost.OnTabChangeListener l) {
    }
}
