/*
 * Sets up a two-pane activity: the first pane holds a list of three folder names, and the second
 * holds a carousel fragment with two tabs whose pages show a text view each. Tapping a list item
 * puts the item's text into a Bundle under Detail.TEXT and starts Detail in the next pane. Detail
 * reads that argument back when it builds its view. The layout spec is passed first, then the
 * initial fragments are declared, and only then are they started.
 */
package com.htc.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.R;
import com.htc.app.mf.MfCarouselFragment;
import com.htc.app.mf.MfFragment;
import com.htc.app.mf.MfListFragment;
import com.htc.app.mf.MfMainActivity;
import com.htc.app.mf.MfSpec;
import com.htc.fragment.widget.CarouselTabSpec;

/**
 * The example app: a list of items in the first pane and a carousel of two tabs in the second.
 * Picking an item shows it in the next pane.
 */
public class MfDemoActivity extends MfMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, MfSpec.SPEC_TABLET_10);
        // Class names map to panes in array order: Items goes to the first pane and Tabs to the
        // second. The Bundle array has the same length, two, and both of its entries are null.
        setInitialFragments(new String[] {Items.class.getName(), Tabs.class.getName()}, new Bundle[2]);
        startUpFragments();
    }

    /** The items. */
    public static class Items extends MfListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The adapter is set here, once getActivity() is attached. It uses the platform's
            // one-line item layout. Every row is a String, which the cast in onListItemClick
            // relies on.
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                    new String[] {"Inbox", "Drafts", "Sent"}));
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long id) {
            Bundle args = new Bundle();
            // The cast holds because every row is a String. For example, position 1 gives
            // "Drafts", which Detail then shows.
            args.putString(Detail.TEXT, (String) list.getItemAtPosition(position));
            // Detail is named by its class name, and args carries the picked text to it.
            startFragmentInNextPane(Detail.class.getName(), args);
        }
    }

    /** One item, shown in the next pane. */
    public static class Detail extends MfFragment {
        public static final String TEXT = "text";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            // Precondition: Detail is started with arguments holding TEXT, as Items does.
            text.setText(getArguments().getString(TEXT));
            return text;
        }
    }

    /** A carousel of two tabs. */
    public static class Tabs extends MfCarouselFragment {
        public Tabs() {
            super("com.htc.example.tabs");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The superclass builds its view first; tabs are added after that, and the superclass
            // view is what gets returned.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Each tab spec pairs a tag, a string resource for its label and the class of its page
            // fragment. Both tabs use Page.
            getCarouselHost().addTabs(getActivity(),
                    new CarouselTabSpec("today", R.string.tab_move_up, Page.class.getName()),
                    new CarouselTabSpec("later", R.string.tab_move_down, Page.class.getName()));
            return view;
        }
    }

    /** The page of a tab. */
    public static class Page extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setText(getTag());
            return text;
        }
    }
}
