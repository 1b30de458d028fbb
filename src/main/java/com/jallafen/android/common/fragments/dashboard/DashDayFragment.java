package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Day tab of the dashboard: a one-week strip of days, the totals of the selected day's week and
 * the selected day's events.
 */
public class DashDayFragment extends DashSwipeListBaseFragment implements CalendarAdapter.OnCellClickListener {
    private static final String TAG = "DashDayFragment";

    @PIView
    private DashboardDayStripView dayStripView;

    // The days of the selected week, watched for the weekly totals.
    private final List<CalendarDay> mWeekDays = new ArrayList<CalendarDay>();

    /**
     * Held here because CalendarDay keeps its listeners weakly. Day updates arrive in bursts (a
     * fetch clears and refills every day of its window), so the totals wait for them to settle.
     */
    private final CalendarDay.OnDayUpdatedListener mWeekDayListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(CalendarDay calDay) {
            // Each update restarts the 200 ms wait. Seven day updates 10 ms apart give one
            // recount, 200 ms after the last one.
            handler.removeCallbacks(mWeekStatsRunnable);
            handler.postDelayed(mWeekStatsRunnable, 200);
        }
    };

    private final Runnable mWeekStatsRunnable = new Runnable() {
        @Override
        public void run() {
            updateWeekStats();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_dash_day;
    }

    @Override
    public void onResume() {
        super.onResume();
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @PIMethod
    private void setupDayStripView(DashboardDayStripView stripView) {
        stripView.setOnCellClickListener(this);

        // The strip starts on today; move it when the dashboard is on another day.
        DateTime currentDay = getDashboard().getCurrentDay();
        if (!DateUtils.isCurrentDay(currentDay)) {
            stripView.setCurrentDay(currentDay);
        }

        mSelectAdapter = stripView;
    }

    @Override
    public void onCellClick(CalendarCellView cell, int position) {
        DateTime day = cell.getDay();

        // The dashboard keeps the day, so a new tab view (see the base onViewCreated) starts on
        // it.
        getDashboard().setCurrentDay(day);
        setWorkoutDay(day);
    }

    @Override
    protected void setWorkoutDay(DateTime day) {
        super.setWorkoutDay(day);

        // Called after super, so the day is already marked and listed when the totals follow it.
        watchWeek(day);
    }

    public void setCurrentDay(DateTime currentDay) {
        // The strip is not bound before the view exists; the call is then ignored.
        if (dayStripView == null) {
            return;
        }
        dayStripView.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }

    /**
     * Loads the events of the week shown again; the list and the dots follow the new data.
     */
    public void refresh() {
        if (dayStripView == null) {
            return;
        }
        dayStripView.loadDataForCurrenPage();
    }

    // **********************************************************************
    // Weekly totals
    // **********************************************************************

    private void watchWeek(DateTime day) {
        // The previous week's days stop triggering recounts once they are dropped.
        for (CalendarDay calendarDay : mWeekDays) {
            calendarDay.unregisterDayListener(mWeekDayListener);
        }
        mWeekDays.clear();

        // Weeks run from Sunday, as on the strip.
        DateTime weekStart = day.minusDays(day.getDayOfWeek() % 7);
        for (int i = 0; i < DateTimeConstants.DAYS_PER_WEEK; i++) {
            CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(weekStart.plusDays(i));
            calendarDay.registerDayListener(mWeekDayListener);
            mWeekDays.add(calendarDay);
        }
        // Counted at once, without the 200 ms wait.
        updateWeekStats();
    }

    /**
     * Sums the workouts logged in the selected week; the strip hides the totals when stats are
     * off.
     */
    private void updateWeekStats() {
        // Also returns before the strip is bound.
        if (dayStripView == null || dayStripView.getUserStats().getVisibility() != View.VISIBLE) {
            return;
        }

        List<Long> workoutIds = new ArrayList<Long>();
        for (CalendarDay calendarDay : mWeekDays) {
            for (Event event : calendarDay.loggedWorkoutEvents()) {
                // One id per logged workout event; nothing is deduplicated.
                workoutIds.add(event.getObjectId());
            }
        }
        dayStripView.getUserStats().setWorkoutIds(workoutIds);
    }
}
