/*
 * Shows a week strip of day cells in an endless pager, with a user stats view whose visibility
 * depends on the trainer mode and stats settings. Swiping pages is debounced, then the shown page
 * is turned into a week, and events for a window around that week are fetched and written into the
 * shared `CalendarCache` per day. Each fetch is issued twice with two cache policies, and each
 * response first clears every day in the window before adding its events, so a later response
 * replaces an earlier one. Cell clicks are passed on to an optional outside listener.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.EndlessWeekAdapter;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class DashboardDayStripView extends RelativeLayout implements CalendarAdapter.OnCellClickListener,
        ViewPager.OnPageChangeListener, ISelectAdapter {
    
    private static final String TAG = "DashboardDayStripView";

    /**
     * Filled by PowerInflater from the inflated layout during `setupUI`; `mAdapter` is only set
     * once `setupNumberPager` runs, so the delegating methods below need that to have happened
     * first.
     */
    @PIView
    private EndlessViewPager numberPager;
    @PIView
    private UserWorkoutStatsView userStatsView;

    private EndlessWeekAdapter mAdapter;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private int currentPage;
    private Handler debouncer = new Handler();

    public DashboardDayStripView(Context context) {
        super(context);
        setupUI(context);
    }

    public DashboardDayStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DashboardDayStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_dashboard_day_strip_view);
        setBackgroundColor(context.getResources().getColor(android.R.color.white));

        // Stats are hidden for a trainer in trainer mode, or for anyone when all stats are hidden;
        // otherwise they are shown.
        Boolean isTrainer = User.currentUser() != null && User.currentUser().getIsTrainer();
        if (Settings.getInstance().getTrainerMode() && isTrainer) {
            userStatsView.setVisibility(GONE);
        }
        else {
            if (Settings.getInstance().hideAllStats()) {
                userStatsView.setVisibility(GONE);
            }
            else {
                userStatsView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Marked as a PowerInflater method, it receives the pager, attaches this view as page listener
     * and week adapter callback, and sets the pager height to one seventh of the screen width; on
     * a 1080 px wide screen that gives 1080 / 7 = 154 px, one square cell per weekday.
     */
    @PIMethod
    private void setupNumberPager(EndlessViewPager pager) {
        pager.setOnPageChangeListener(this);
        mAdapter = new EndlessWeekAdapter(pager, DateUtils.getLenientDay(), this);
        pager.setAdapter(mAdapter);

        int columnWidth = pager
                .getResources()
                .getDisplayMetrics()
                .widthPixels / DateTimeConstants.DAYS_PER_WEEK;
        pager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnWidth));
    }

    public void refresh() {
        mAdapter.refresh();
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener onCellClickListener) {
        mOnCellClickListener = onCellClickListener;
    }

    public UserWorkoutStatsView getUserStats() {
        return userStatsView;
    }

    @Override
    public void onCellClick(CalendarCellView cell, int dayId) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cell, dayId);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mAdapter.setSelectDay(day);
    }
    
    public void setCurrentDay(DateTime day) {
        mAdapter.setCurrentDay(day);
    }

    @Override
    public void onPageSelected(int newPage) {
        onPageChanged(newPage);
    }

    private void onPageChanged(final int newPage) {
        if (debouncer == null) {
            return;
        }
        // debounce page changes before loading data
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPage = newPage;
                loadDataForCurrenPage();
            }
        }, 200);
    }

    public void loadDataForCurrenPage() {
        loadDataForPage(currentPage);
    }

    /**
     * The page index is shifted by the adapter's starting index and used as a week-of-weekyear
     * number on today's date to pick the week to fetch.
     */
    public void loadDataForPage(int index) {
        if (User.currentUser() == null) {
            return;
        }
        index += mAdapter.getStartingIndex();
        DateTime startDate = DateUtils.getLenientDay().withWeekOfWeekyear(index);
        fetchEventsWithDate(startDate);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    // **********************************************************************
    // Event Logic
    // **********************************************************************
    
    private void fetchEventsWithDate(DateTime date) {
        if (User.currentUser() == null) {
            return;
        }
        // Both requests use the same parameters and the same callbacks, so whichever finishes last
        // decides what the cache holds for the window.
        fetchEventsWithDate(date, Api.HTTPCachePolicy.Exclusive);
        fetchEventsWithDate(date, Api.HTTPCachePolicy.PriorityFresh);
    }

    private void fetchEventsWithDate(DateTime firstDate, Api.HTTPCachePolicy cachePolicy) {
        final Map<String, Object> params = apiParamsEventsForDate(firstDate);
        Event.index(params, cachePolicy)
            .done(new DoneCallback<Api.ApiResponse<List<Event>>>() {
                @Override
                public void onDone(Api.ApiResponse<List<Event>> apiResponse) {
                    List<Event> events = apiResponse.getResult();
                    // The parameters are stored in seconds, so they are multiplied back to
                    // milliseconds; end is moved forward one day so that the loop also clears the
                    // end date, which for a three-week window means 22 days.
                    DateTime currentDay = new DateTime(new Long(params.get("start").toString()) * 1000L);
                    DateTime endDay = new DateTime(new Long(params.get("end").toString()) * 1000L).plusDays(1);
                    while (currentDay.isBefore(endDay)) {
                        // Clearing before adding makes a repeated response for the same window
                        // replace the cached events instead of duplicating them.
                        CalendarCache.getCalendarDayForDay(currentDay).clearEvents();
                        currentDay = currentDay.plusDays(1);
                    }
                    for (Event event : events) {
                        CalendarCache.getCalendarDayForDay(event.getDate()).addEvent(event);
                    }
                }
            })
            .fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    // On failure only a log entry is written and the cached days stay as they
                    // were.
                    Throwable error = result;
                    Log.e(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + Log.getStackTraceString(error));
                }
            });
    }

    /**
     * For a week whose first day is D, the window runs from D minus one week to D plus two weeks.
     */
    public static Map<String, Object> apiParamsEventsForDate(DateTime date) {
        DateTime startDate = DateUtils.getFirstDayOfWeek(date.getWeekyear(), date.getWeekOfWeekyear());
        // from one week before to two weeks after the first day of the week
        DateTime endDate = startDate.plusWeeks(2);
        startDate = startDate.minusWeeks(1);
        return apiParamsEventsForDates(startDate, endDate);
    }

    /**
     * Start and end are sent as whole seconds since the epoch; in trainer mode this also needs a
     * current user, since it reads the trainer flag without a null check.
     */
    public static Map<String, Object> apiParamsEventsForDates(final DateTime startDate, final DateTime endDate) {
        final Map<String, Object> map = new HashMap<String, Object>() {{
            put("start", startDate.getMillis() / 1000);
            put("end", endDate.getMillis() / 1000);
            put("affinity", "summary,logger,webview");
        }};
        if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
            map.put("q[platform]", "true");
        }
        return map;
    }
}
