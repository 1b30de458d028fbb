package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;

/**
 * One day of the dashboard list: the cells of its WorkoutDayAdapter stacked vertically, rebuilt
 * when the day's events change.
 */
public class WorkoutDayView extends LinearLayout {

    private WorkoutDayAdapter mAdapter;

    /**
     * Any change the adapter reports rebuilds every cell.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            rebuild();
        }
    };

    public WorkoutDayView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        // AbsListView params, because the view is a list item.
        this.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setWorkoutDayAdapter(WorkoutDayAdapter adapter) {
        // The view unregisters from the old adapter first, so that adapter's changes no longer
        // rebuild it.
        if (this.mAdapter != null) {
            this.mAdapter.unregisterDataSetObserver(this.mObserver);
        }
        this.mAdapter = adapter;
        // adapter must not be null. Cells are built at once, without waiting for a change.
        this.mAdapter.registerDataSetObserver(this.mObserver);
        this.rebuild();
    }

    /**
     * Cell taps of this day go to the responder.
     */
    public void setWorkoutResponder(MessageDelegate responder) {
        // This does nothing before an adapter is set, so call setWorkoutDayAdapter first.
        if (this.mAdapter != null) {
            this.mAdapter.setResponder(responder);
        }
    }

    private void rebuild() {
        // Every cell is recreated, because getView is given no old view to reuse.
        this.removeAllViews();
        for (int i = 0; i < this.mAdapter.getCount(); i++) {
            this.addView(this.mAdapter.getView(i, null, this));
        }
    }
}
