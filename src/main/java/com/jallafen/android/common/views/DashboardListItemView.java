/*
 * Builds a list-row view that shows a title and an optional month/year line, inflated from a
 * layout. It is styled in one of two ways: as an action bar entry, with white text, a visible
 * month/year section and left padding only, or as a drop-down entry, with a selectable background,
 * black text, the month/year section hidden and padding on all sides.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class DashboardListItemView extends LinearLayout {

    /**
     * Worked out once per process from the application context: 10 dip converted to pixels for the
     * screen density.
     */
    private static int padding = DeviceInfo.dip(10, Application.getInstance());

    @PIView
    private TextView title;
    @PIView
    private TextView monthYear;
    @PIView
    private ViewGroup monthYearWrapperView;

    public DashboardListItemView(Context context) {
        super(context);
        setupUI(context);
    }

    public DashboardListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DashboardListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_dashboard_item_view);
        
        this.setOrientation(LinearLayout.VERTICAL);

        // The list layout params let the view be returned directly as a row by a list or spinner
        // adapter.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ****************************
    // Public API
    // ****************************

    public void setTitle(String titleString) {
        title.setText(titleString);
    }

    /**
     * This makes the text visible, but in drop-down mode it still stays hidden because its wrapper
     * is GONE.
     */
    public void setMonthYear(String monthyear) {
        monthYear.setVisibility(VISIBLE);
        monthYear.setText(monthyear);
    }

    public void setAsActionBar() {
        title.setTextColor(Application.getColorForResource(android.R.color.white));
        monthYearWrapperView.setVisibility(VISIBLE);
        setPadding(padding, 0, 0, 0);
    }

    public void setAsDropDown() {
        this.setBackgroundResource(R.drawable.selectable_background);
        title.setTextColor(Application.getColorForResource(R.color.black));
        monthYearWrapperView.setVisibility(GONE);
        setPadding(padding, padding, padding, padding);
    }

}
