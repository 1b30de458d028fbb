/*
 * Shows the dashboard as a swipeable month calendar and keeps the parent's month/year and the
 * selected day in step with it. Once the pager view is injected, setupCalendar starts it on the
 * dashboard's current day and passes its adapter to the base class. It then tells the parent
 * DashboardParentFragment which month is showing, at setup and on every page change. Cell clicks
 * and the parent's setCurrentDay both move the current day and the workout list together. refresh
 * reloads the pager and does nothing until the pager exists.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.widget.AbsListView;

import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class CalendarDashboardFragment extends DashSwipeListBaseFragment implements CalendarAdapter.OnCellClickListener {
    private static final String TAG = "CalendarDashboardFragment";

    /**
     * Filled in when the layout is inflated and null before that, which is why refresh checks it.
     */
    @PIView(id = R.id.calendarPager)
    private CalendarPager mCalendarPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_calendar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send screen name
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    /**
     * Runs when the pager with this id is inflated. The parent fragment is cast without a check,
     * so this fragment must sit inside a DashboardParentFragment.
     */
    @PIMethod(id = R.id.calendarPager)
    private void setupCalendar(final CalendarPager calendarPager) {
        // start on the dashboard's current day
        calendarPager.setStart(getDashboard().getCurrentDay());
        calendarPager.setSelectDay(getDashboard().getCurrentDay());

        // The pager's adapter becomes the inherited selection adapter, so the base class works
        // with the same cells the pager shows.
        mSelectAdapter = calendarPager.getAdapter();

        calendarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page index is used directly as month-of-year within the start year. The
                // lenient chronology rolls out-of-range months into other years instead of
                // throwing: with start year 2023, position 14 gives February 2024 and position 0
                // gives December 2022.
                DateTime month = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()))
                                .withYear(calendarPager.getStart().getYear())
                                .withMonthOfYear(position);

                FZLog.d(TAG, "Current Position: " + position
                                + " mm/year: " + month.monthOfYear() + " " + month.getYear());

                // update parent's month/year whenever the page changes
                ((DashboardParentFragment) getParentFragment())
                                .setCurrentMonthYear(month.getMonthOfYear(), month.getYear());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // listen for cell clicks
        calendarPager.setOnCellClickListener(this);

        // show the start month/year in the parent
        ((DashboardParentFragment) getParentFragment()).setCurrentMonthYear(
                        calendarPager.getStart().getMonthOfYear(),
                        calendarPager.getStart().getYear());
    }

    @Override
    public void onCellClick(CalendarCellView cell, int position) {
        // update the dashboard's current day and the workout day list
        DateTime dateTime = cell.getDay();

        // The dashboard's day is updated first, then the workout day list is reloaded for the same
        // date.
        getDashboard().setCurrentDay(dateTime);
        setWorkoutDay(dateTime);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
    }

    public void refresh() {
        if(mCalendarPager == null)
            return;

        mCalendarPager.refresh();

        // After the pager itself refreshes, data is reloaded only for the page now in view.
        mCalendarPager.loadDataForCurrenPage();
    }

    public void setCurrentDay(DateTime currentDay) {
        // The pager must already be injected here. The workout list then follows the same day.
        mCalendarPager.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        super.onScrollStateChanged(view, scrollState);
    }
}
