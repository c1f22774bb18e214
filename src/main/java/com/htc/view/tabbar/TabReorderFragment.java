/*
 * Builds, in code, a vertical panel with a ListView of the tabs over a row of Cancel and Done
 * buttons, all drawn from the TabReorderAdapter passed to setAdapter. The panel never edits the
 * tabs itself: the check boxes, move buttons and exit buttons only call the adapter's
 * onVisibilityChanged, onMove and onExit, and the list redraws when the adapter notifies its
 * observers. The inner RowAdapter registers that observer when onCreateView makes it and removes
 * it in onDestroyView, so setAdapter must be called before the view is created.
 */
package com.htc.view.tabbar;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.R;
import com.htc.widget.HtcCompoundButton;

/**
 * A panel that lists the tabs of a tab strip for the user to reorder and to show or hide. Each row
 * has a check box for the tab's visibility, its title, and buttons that move it up or down.
 * "Done" leaves with the changes saved, "Cancel" without.
 */
public class TabReorderFragment extends Fragment {

    /**
     * What the panel asks of the tabs' adapter; getCount and the data-set observers come with
     * android.widget.BaseAdapter.
     */
    public interface TabReorderAdapter {
        int getCount();

        CharSequence getPageTitle(int position);

        /** The badge count of the tab at position: 0 for none, 100 for "99+". */
        int getPageCount(int position);

        boolean isAutomotiveMode();

        /**
         * Sets whether the row's check box is enabled, so a tab that is not removeable cannot be
         * hidden from this panel.
         */
        boolean isRemoveable(int position);

        boolean isVisible(int position);

        /** Called when the user leaves the panel; saveChanges tells whether to keep the edits. */
        void onExit(boolean saveChanges);

        /**
         * Called only with neighbouring positions (to is from - 1 or from + 1). The adapter has to
         * reorder its data and notify its observers for the list to show the new order.
         */
        void onMove(int from, int to);

        /** Returns false to refuse the change. */
        boolean onVisibilityChanged(int position, boolean visible);

        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);
    }

    /**
     * Read by every row and button listener, so it has to stay set for as long as the view exists.
     */
    private TabReorderAdapter mAdapter;
    /**
     * Lives from onCreateView to onDestroyView and owns the observer registration on mAdapter.
     */
    private RowAdapter mRows;

    public void setAdapter(TabReorderAdapter adapter) {
        mAdapter = adapter;
    }

    protected TabReorderAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no adapter the fragment has no view at all.
        if (mAdapter == null) {
            return null;
        }
        Context context = inflater.getContext();
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(TabBarUtils.color.backgroundLight(context));
        // A clickable panel consumes taps on its empty areas, so they do not reach views
        // underneath it.
        panel.setClickable(true);

        ListView list = new ListView(context);
        mRows = new RowAdapter();
        list.setAdapter(mRows);
        // A height of 0 with weight 1 gives the list all the height left after the button row is
        // measured.
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        // Both buttons have weight 1 and width 0, so they split the row evenly.
        buttons.addView(exitButton(context, android.R.string.cancel, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(exitButton(context, R.string.tab_reorder_done, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttons);
        return panel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops the adapter from notifying a list that has been destroyed;
        // mRows is nulled so a second call does nothing.
        if (mRows != null) {
            mRows.release();
            mRows = null;
        }
    }

    private Button exitButton(Context context, int text, final boolean save) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons only report the choice; closing the panel is left to the adapter.
                mAdapter.onExit(save);
            }
        });
        return button;
    }

    /** The rows, drawn from the tabs' adapter. */
    private class RowAdapter extends BaseAdapter {
        /**
         * Forwards the tabs' adapter notifications to the ListView so the rows are rebuilt when
         * the data changes.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        RowAdapter() {
            // Registered as soon as the row adapter is made, so release must be called to undo it.
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getPageTitle(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so after a move the same tab has a different id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A new row is built on every call; convertView is not used.
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(TabBarUtils.dimen.listItemHeight(context, mAdapter.isAutomotiveMode()));

            HtcCompoundButton visible = new HtcCompoundButton(context);
            visible.setChecked(mAdapter.isVisible(position));
            visible.setEnabled(mAdapter.isRemoveable(position));
            visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // When the adapter refuses, the box is put back. The listener is detached
                    // during the revert so setChecked does not call onVisibilityChanged a second
                    // time with the opposite value.
                    if (!mAdapter.onVisibilityChanged(position, isChecked)) {
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(!isChecked);
                        button.setOnCheckedChangeListener(this);
                    }
                }
            });
            row.addView(visible);

            TextView title = new TextView(context);
            int count = mAdapter.getPageCount(position);
            CharSequence text = mAdapter.getPageTitle(position);
            // The badge follows the title after a space, e.g. count 7 gives "Mail 7" and count 150
            // gives "Mail 99+"; count 0 or less shows the title alone.
            title.setText(count > 0 ? text + " " + (count > 99 ? "99+" : Integer.toString(count)) : text);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Up targets position - 1 and down position + 1; moveButton disables a button whose
            // target is outside the list, so the first row cannot move up and the last cannot move
            // down.
            row.addView(moveButton(context, R.string.tab_move_up, position, position - 1));
            row.addView(moveButton(context, R.string.tab_move_down, position, position + 1));
            return row;
        }

        private Button moveButton(Context context, int text, final int from, final int to) {
            Button button = new Button(context);
            button.setText(text);
            // E.g. with 4 tabs, row 3's down button targets 4, which is not below getCount, so it
            // is disabled.
            button.setEnabled(to >= 0 && to < getCount());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.onMove(from, to);
                }
            });
            return button;
        }
    }
}
