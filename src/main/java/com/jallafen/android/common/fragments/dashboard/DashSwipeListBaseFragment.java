package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;

import org.joda.time.DateTime;

/**
 * Base of the dashboard tabs that pick a day on a calendar strip or grid and list that day's
 * events below it. Cell messages go to the dashboard.
 */
public class DashSwipeListBaseFragment extends AppFragment implements AbsListView.OnScrollListener {

    /**
     * The calendar that marks the day shown in the list; set by the subclass when it binds it.
     */
    protected ISelectAdapter mSelectAdapter;

    @PIView
    protected ListView dayListView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // start on the dashboard's current day
        setWorkoutDay(getDashboard().getCurrentDay());
    }

    /**
     * The parent must be a DashboardParentFragment, or this throws ClassCastException. With no
     * parent it returns null.
     */
    protected DashboardParentFragment getDashboard() {
        return (DashboardParentFragment) getParentFragment();
    }

    /**
     * Marks the day on the calendar and lists its events.
     */
    protected void setWorkoutDay(DateTime day) {
        // Null until the subclass binds its calendar. The list still follows the day.
        if (mSelectAdapter != null) {
            mSelectAdapter.setSelectDay(day);
        }

        if (dayListView != null) {
            // A new adapter for every day chosen. It is skipped before the list is bound.
            dayListView.setAdapter(new WorkoutDayAdapter(day, null, getDashboard()));
        }
    }

    // **********************************************************************
    // PowerInflater Methods
    // **********************************************************************

    @PIMethod
    private void setupDayListView(ListView listView) {
        listView.setOnScrollListener(this);
    }

    // **********************************************************************
    // AbsListView.OnScrollListener
    // **********************************************************************

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
