/*
 * Watches a fixed plugin content URI and calls onAddPluginTabs whenever the provider reports a
 * change; the base hook does nothing, so subclasses supply the reaction. The observer is created
 * in the constructor, registered in onCreate and unregistered in onDestroy, so notifications keep
 * arriving while the fragment is paused.
 */
package com.htc.fragment.widget;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

public class CarouselPluginFragment extends CarouselFragment
{
    private static boolean LOCAL_LOGV = false;
    private final ContentObserver mObserver;
    private final Uri mPluginUri = Uri.parse("content://com.htc.fragment.opensense.plugin/plugins");

    private class PluginChangeObserver extends ContentObserver
    {
        public PluginChangeObserver ()
        {
            // The Handler binds to the constructing thread's Looper, so onChange runs on that
            // thread, and construction throws if the thread has no Looper.
            super(new Handler());
        }

        @Override
        public void onChange (boolean selfChange)
        {
            onAddPluginTabs ();
        }
    }

    private void registerContentObserver()
    {
        // notifyForDescendants is false, so only changes reported on this exact URI trigger the
        // observer.
        getContentResolver (getActivity()).registerContentObserver(mPluginUri, false, mObserver);
    }

    private void unregisterContentObserver()
    {
       getContentResolver (getActivity()).unregisterContentObserver(mObserver);
    }

    public CarouselPluginFragment(
            String hostId)
    {
        super(hostId);
        // Creating the observer here guarantees it exists before onCreate registers it.
        mObserver = new PluginChangeObserver();
    }

    protected void onAddPluginTabs()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerContentObserver();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterContentObserver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
