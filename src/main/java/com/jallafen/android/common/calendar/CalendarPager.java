/*
 * Wraps an endless vertical pager of month pages in a FrameLayout, relays its page and cell events
 * to optional outside listeners, and loads events for the month the user settles on. setStart must
 * run first, since it creates the adapter that most other methods use. A page selection is
 * debounced by 200 ms, then turned into a month number, and events for the 100 days from that
 * month's first day are fetched twice, with cache-first and fresh-first policies. Each response
 * clears that date range in CalendarCache and refills its CalendarDay objects, which notify their
 * own listeners.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.util.FZLog;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;

public class CalendarPager extends FrameLayout implements CalendarAdapter.OnCellClickListener,
        ISelectAdapter, ViewPager.OnPageChangeListener, CalendarView.OnDifferentMonthChangeListener {

    private EndlessCalendarViewAdapter mCalendarAdapter;
    private EndlessVerticalViewPager mCalendarPager;

    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    private DateTime mStartMonth;
    private DateTime mCurrentMonth;

    private Handler debouncer = new Handler();

    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mCurrentViewPagerState = ViewPager.SCROLL_STATE_IDLE;
    private int currentPage;

    public CalendarPager(Context context) {
        super(context);

        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupUI(context);
    }

    private void setupUI(final Context context) {
        // The pager is six cell rows tall plus 43 dp, and its top margin of minus 45 dp shifts it
        // up inside this frame.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CalendarView.sCellHeight * 6 + DeviceInfo.dip(43, context));
        params.topMargin = DeviceInfo.dip(45, context) * -1;
        mCalendarPager = new EndlessVerticalViewPager(context);
        mCalendarPager.setLayoutParams(params);
        mCalendarPager.setOnPageChangeListener(this);
        addView(mCalendarPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener clickListener) {
        mOnCellClickListener = clickListener;
    }

    public DateTime getStart() {
        return mCalendarAdapter.getStart();
    }

    public void setStart(DateTime startDay) {

        if (mCalendarAdapter == null) {
            mCalendarAdapter =
                new EndlessCalendarViewAdapter(mCalendarPager, startDay, this);
        } else {
            // Later calls keep the existing adapter and only move it to the new day; the adapter
            // is set on the pager again either way.
            mCalendarAdapter.setCurrentDay(startDay);
        }

        mStartMonth = startDay;
        mCalendarAdapter.setOnDifferentMonthChangeListener(this);
        mCalendarPager.setAdapter(mCalendarAdapter);

        // Requests a new layout of the pager one second after the adapter is set.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCalendarPager.requestLayout();
            }
        },1000);
    }

    @Override
    public void onCellClick(final CalendarCellView cell, final int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(cell, position);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        mCalendarAdapter.setSelectDay(day);
        // Always reports false, whatever the adapter did with the day.
        return false;
    }

    public DateTime getSelectDay() {
        return mCalendarAdapter.getSelectDay();
    }

    @Override
    public void onPageScrolled(final int i, final float v, final int i1) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(i, v, i1);
        }
    }

    @Override
    public void onPageSelected(final int i) {
        onPageChanged(i);
    }

    private void onPageChanged(final int i) {
        if (debouncer == null) return;
        final int newPage = i;
        // Cancels any load still waiting, so swiping across three pages within 200 ms of each
        // other loads only the last one.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageChangedDebounced(newPage);
            }
        }, 200);
    }

    private void onPageChangedDebounced(final int i) {
        currentPage = i;
        loadDataForCurrenPage();
    }

    public void loadDataForCurrenPage() {
        loadDataForPage(currentPage);
    }

    public void loadDataForPage(int position) {

        // Converts the pager position to a month-of-year number; e.g. position 2 with a starting
        // index of 1 gives 3, March. Outside listeners get this number, not the raw position, and
        // withMonthOfYear fails for values outside 1 to 12.
        int monthAddition = position + mCalendarAdapter.getStartingIndex();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(monthAddition);
        }

        mCurrentMonth = mStartMonth.withMonthOfYear(monthAddition);

        // Without a signed-in user the month is still tracked but nothing is fetched.
        if (User.currentUser() == null) {
            return;
        }

        // The year comes from the start day, not from mCurrentMonth, and DateUtils receives one
        // less than the month number.
        int year = getStart().getYear();
        int month = monthAddition - 1;

        DateTime firstDayOfMonth = DateUtils.getFirstDayOfMonth(year, month);
        DateTime lastDayOfMonth = firstDayOfMonth.plusDays(100);

        // Two requests for the same range: each response handler rewrites the range on its own, so
        // the one that finishes last decides the cached days.
        fetchEventsBetween(firstDayOfMonth, lastDayOfMonth, Api.HTTPCachePolicy.PriorityCache);
        fetchEventsBetween(firstDayOfMonth, lastDayOfMonth, Api.HTTPCachePolicy.PriorityFresh);

    }

    private void fetchEventsBetween(final DateTime startDateTime, final DateTime endDateTime, final Api.HTTPCachePolicy cachePolicy) {

            Event.index(DashboardDayStripView.apiParamsEventsForDates(startDateTime, endDateTime), cachePolicy)
                .done(new DoneCallback<Api.ApiResponse>() {
                    @Override
                    public void onDone(Api.ApiResponse result) {
                        List<Event> events = (List<Event>) result.getResult();
                        // The loop stops before the day after the end, so endDateTime itself is
                        // cleared too; days with no event in the response stay empty.
                        DateTime dayAfterEnd = endDateTime.plusDays(1);

                        for (DateTime curDay = startDateTime; curDay.isBefore(dayAfterEnd); curDay = curDay.plusDays(1)) {
                            CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(curDay);
                            calendarDay.clearEvents();
                        }

                        // Events are placed by their own date, so one outside the cleared range is
                        // added to its day without that day being cleared.
                        for (Event e : events) {
                            CalendarDay calendarDay = CalendarCache.getCalendarDayForDay(e.getDate());
                            calendarDay.addEvent(e);
                        }
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        String TAG = "CalendarPager";
                        Log.e(TAG, result.getMessage() + "");
                        Log.e(TAG, Log.getStackTraceString(result)+"");
                    }
                });

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // i = scroll state [idle(0), dragging(1), settling(2)]
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(i);
        }
    }

    public void refresh() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public EndlessCalendarViewAdapter getAdapter() {
        return mCalendarAdapter;
    }

    public void setCurrentDay(DateTime startDay) {
        mCalendarAdapter.setCurrentDay(startDay);
    }

    @Override
    public void onDifferentMonth(final int month) {
        // Moves the pager by the month-of-year difference, e.g. clicking a March cell while
        // showing February advances one page, and a January cell while showing December too.
        int monthDifference = (month - mCurrentMonth.getMonthOfYear() + 18) % 12 - 6;
        mCalendarPager.setCurrentItem(mCalendarPager.getCurrentItem() + monthDifference);
        FZLog.d("CalendarPager", "Difference: " + monthDifference + " month: " + month);
    }
}
