/*
 * Replaces ListFragment's default view with a bare HtcListView that carries android.R.id.list, the
 * id ListFragment looks up to find its list, so setListAdapter fills it.
 */
package com.htc.fragment.app;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.widget.HtcListView;

/**
 * A ListFragment whose list is an HtcListView.
 */
public class HtcListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HtcListView list = new HtcListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }
}
