package com.jallafen.android.common.adapters.dashboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardListItemView;

/**
 * Action-bar navigation list of the dashboard tabs (Day, Calendar, List). The closed bar shows the
 * tab with the month and year the dashboard is on.
 */
public class DashboardAdapter extends BaseAdapter implements SpinnerAdapter {

    private static final int[] TITLES = {
            R.string.dashboard_day,
            R.string.dashboard_calendar,
            R.string.dashboard_list
    };

    private int mMonth;
    private int mYear;

    public DashboardAdapter(int month, int year) {
        this.mMonth = month;
        this.mYear = year;
    }

    public void setMonthYear(int month, int year) {
        this.mMonth = month;
        this.mYear = year;
        this.notifyDataSetChanged();
    }

    public int getMonth() {
        return this.mMonth;
    }

    public int getYear() {
        return this.mYear;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public String getItem(int position) {
        return Application.getResourceString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DashboardListItemView itemView = this.getItemView(convertView, parent);
        itemView.setAsActionBar();
        itemView.setTitle(this.getItem(position));
        itemView.setMonthYear(DateUtils.getMonthYearString(this.mMonth, this.mYear));
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DashboardListItemView itemView = this.getItemView(convertView, parent);
        itemView.setAsDropDown();
        itemView.setTitle(this.getItem(position));
        return itemView;
    }

    /**
     * A new view each time: the bar and drop-down styles are not undone by each other.
     */
    private DashboardListItemView getItemView(View convertView, ViewGroup parent) {
        return new DashboardListItemView(parent.getContext());
    }
}
