/*
 * Shows the dashboard's days as an endless sticky list and keeps the shared CalendarCache filled
 * with events around the day being viewed. The list adapter reports each day change here, which
 * updates the parent dashboard's current day and schedules a debounced load. Each load requests a
 * window of about three months through Event.index twice, once preferring cached data and once
 * preferring fresh data, and each response rewrites the cached days in that window.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.EndlessListAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;

public class ListDashboardFragment extends AppFragment implements EndlessListAdapter.OnDayChangeListener {
    private static final String TAG = "ListDashboardFragment";
    private EndlessListAdapter mAdapter;
    private DateTime currentDayAnchor;
    private Handler debouncer = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_endless_list;
    }

    @Override
    public void onResume() {
        super.onResume();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", ListDashboardFragment.TAG));
        FirebaseCrashlytics.getInstance().log(ListDashboardFragment.TAG);
    }

    @Override
    public void actionBarForFragment(boolean mainScrollerOpen) {
    }

    @PIMethod
    private void setupEndlessListView(EndlessStickyListView endlessListView) {
        // The adapter starts at the parent dashboard's current day and receives the dashboard
        // itself, so list and parent begin on the same day.
        endlessListView.setAdapter(mAdapter = new EndlessListAdapter(endlessListView, getDashboard().getCurrentDay(), getDashboard()));
        // Registering this fragment means scrolling to a new day reaches onDayChanged and, through
        // it, the debounced load.
        mAdapter.setOnDayChangeListener(this);
    }

    private DashboardParentFragment getDashboard() {
        return (DashboardParentFragment) getParentFragment();
    }

    @Override
    public void onDayChanged(final DateTime selectedDay) {
        // The parent is updated at once, while the event load waits for the debounce below.
        getDashboard().setCurrentDay(selectedDay);
        onPageChanged(selectedDay);
    }

    public void onPageChanged(final DateTime dayAnchor) {
        if (debouncer == null) {
            return;
        }
        // Clearing every pending callback before posting means rapid day changes within 200 ms
        // collapse into a single load for the last day reported.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The anchor is set only when the delayed load runs, so refresh before the first
                // day change falls back to the dashboard's current day.
                currentDayAnchor = dayAnchor;
                loadDataForCurrenDayAnchor();
            }
        }, 200);
    }

    public void loadDataForCurrenDayAnchor() {
        loadDataForDayAnchor(currentDayAnchor);
    }

    public void loadDataForDayAnchor(DateTime anchorDay) {
        if (User.currentUser() == null) {
            return;
        }
        // The window starts on the first day of the previous month and runs 100 days on; an anchor
        // in mid-March gives a window from 1 February to about mid-May.
        DateTime lastMonth = anchorDay.minusMonths(1);
        DateTime startDateTime = DateUtils.getFirstDayOfMonth(lastMonth.getYear(), lastMonth.getMonthOfYear());
        DateTime endDateTime = startDateTime.plusDays(100);
        // Both requests cover the same window and their callbacks act independently, so whichever
        // response completes last decides what the cache holds.
        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityCache);
        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityFresh);
    }

    private void fetchEventsBetween(final DateTime startDateTime, final DateTime endDateTime, final Api.HTTPCachePolicy cachePolicy) {
        Event.index(DashboardDayStripView.apiParamsEventsForDates(startDateTime, endDateTime), cachePolicy).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                List<Event> events = (List<Event>) ((Api.ApiResponse) o).getResult();
                // Adding one day makes the clearing loop include endDateTime itself, so 101 days
                // are emptied before events are re-added.
                DateTime endOfRequest = endDateTime.plusDays(1);
                for (DateTime day = startDateTime; day.isBefore(endOfRequest); day = day.plusDays(1)) {
                    // Days are emptied before events are added so that events no longer returned
                    // by the server are dropped instead of duplicated.
                    CalendarCache.getCalendarDayForDay(day).clearEvents();
                }
                for (Event event : events) {
                    CalendarCache.getCalendarDayForDay(event.getDate()).addEvent(event);
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                Throwable error = (Throwable) o;
                // Failures are only logged; the cache keeps whatever an earlier response stored.
                Log.e(TAG, "" + error.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(error));
            }
        });
    }

    public void refresh() {
        loadDataForDayAnchor(currentDayAnchor != null ? currentDayAnchor : getDashboard().getCurrentDay());
    }
}
