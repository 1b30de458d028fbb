/*
 * Feeds an endless vertical pager with month views. It reports Integer.MAX_VALUE pages, turns each
 * page position into a month offset from the middle page, and asks one shared CalendarState for
 * the view and the month at that offset. The CalendarState holds the start month, the selected
 * day, the cell click listener and the link back to the pager. Data-set changes the state reports
 * are forwarded to notifyDataSetChanged, so the pager rebinds its pages.
 */
package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.endlessviews.VerticalPagerAdapter;

import org.joda.time.DateTime;

/**
 * Endless month pager: the middle of an Integer.MAX_VALUE range shows the start month, earlier
 * pages go back in time.
 */
public class EndlessCalendarViewAdapter extends VerticalPagerAdapter implements EndlessAdapter, ISelectAdapter {

    /**
     * Source of the month shown at each offset and of the view for it; every getter and setter
     * here delegates to it.
     */
    private CalendarState<CalendarView> mState;
    private CalendarView.OnDifferentMonthChangeListener mOnDifferentMonthChangeListener;

    public EndlessCalendarViewAdapter(final EndlessVerticalViewPager viewPager,
                                      final DateTime startDay,
                                      CalendarAdapter.OnCellClickListener clickListener) {
        mState = new CalendarState<>(Application.getInstance(),
                CalendarState.Mode.MONTH, CalendarView.class, startDay);
        mState.setEndlessComponent(viewPager);
        mState.setOnCellClickListener(clickListener);
        // Changes the state reports reach the pager's observers through notifyDataSetChanged, so
        // visible pages are rebuilt.
        mState.setObservable(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }
        });
        mState.initialize(new CalendarState.Initializer<CalendarView>() {
            @Override
            public void initializeComponent(int position, CalendarView view) {
                // Rebinds a view the state holds to the month at its position, keeping the current
                // selected day.
                view.setMonth(mState.getItem(position), mState.getSelectDay());
            }
        });
    }

    public DateTime getStart() {
        return mState.getStart();
    }

    public void setCurrentDay(DateTime day) {
        mState.setCurrentDay(day);
    }

    @Override
    public boolean setSelectDay(final DateTime day) {
        return mState.setSelectDay(day);
    }

    public DateTime getSelectDay() {
        return mState.getSelectDay();
    }

    /**
     * Stored only; it reaches a page when that page is instantiated, so pages already created keep
     * the listener they were given.
     */
    public void setOnDifferentMonthChangeListener(CalendarView.OnDifferentMonthChangeListener listener) {
        mOnDifferentMonthChangeListener = listener;
    }

    @Override
    public int getStartingIndex() {
        return mState.getStartingIndex();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pos) {
        // Offset from the middle page, which shows the start month.
        final int offset = pos - (getCount() / 2);
        // With pos at the middle page (Integer.MAX_VALUE / 2 = 1073741823) the offset is 0, the
        // start month; pos 1073741822 gives offset -1, one month earlier.
        CalendarView calendarView = mState.getView(offset);
        container.addView(calendarView);

        // Month, selection, click routing and the different-month listener are all set on every
        // instantiation, not only when the view is first made.
        calendarView.setMonth(mState.getItem(offset), mState.getSelectDay());
        // Cell clicks go to the state, which holds the click listener passed to the constructor.
        calendarView.setCellClickListener(mState);
        calendarView.setOnDifferentMonthChangeListener(mOnDifferentMonthChangeListener);
        return calendarView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        // With the start month in the middle of Integer.MAX_VALUE pages, there are about a billion
        // months on each side.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getRealCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int handleNewPage(int toPage) {
        // Pages need no remapping, because the count is not wrapped.
        return toPage;
    }
}
