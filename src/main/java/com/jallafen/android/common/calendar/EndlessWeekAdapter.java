/*
 * Serves an effectively unbounded run of week pages to a pager by delegating views, dates and
 * selection to a CalendarState in WEEK mode. Page positions are measured from the middle of the
 * Integer.MAX_VALUE count, so the middle page is offset 0 from the state's start. Any change
 * reported by the state triggers notifyDataSetChanged, and each page's WeekView is given its start
 * day and the selected day both on initialization and on every instantiation.
 */
package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.util.FZLog;

import org.joda.time.DateTime;

public class EndlessWeekAdapter extends PagerAdapter implements EndlessAdapter, ISelectAdapter {

    private CalendarState<WeekView> mState;

    public EndlessWeekAdapter(final EndlessViewPager viewPager,
                              final DateTime startDay,
                              CalendarAdapter.OnCellClickListener clickListener) {
        mState = new CalendarState<>(Application.getInstance(),
                CalendarState.Mode.WEEK, WeekView.class, startDay);
        mState.setEndlessComponent(viewPager);
        mState.setOnCellClickListener(clickListener);
        mState.setObservable(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }
        });
        mState.initialize(new CalendarState.Initializer<WeekView>() {
            @Override
            public void initializeComponent(int position, WeekView view) {
                view.setStartDay(mState.getItem(position), mState.getSelectDay());
            }
        });
    }

    public void setCurrentDay(DateTime day) {
        mState.setCurrentDay(day);
    }

    @Override
    public boolean setSelectDay(final DateTime day) {
        return mState.setSelectDay(day);
    }

    /**
     * Moves the state back to its own start day.
     */
    public void refresh() {
        mState.setCurrentDay(mState.getStart());
    }

    @Override
    public int getStartingIndex() {
        return mState.getStartingIndex();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int pos) {
        // With a count of Integer.MAX_VALUE the middle is 1073741823, so position 1073741824
        // becomes offset 1 and the middle page offset 0.
        final int offset = pos - (getCount() / 2);
        WeekView weekView = mState.getView(offset);

        // The state may hand back a view that is already attached; adding it again would fail,
        // since an Android view can have only one parent.
        if (weekView.getParent() == null) {
            container.addView(weekView);
        }

        DateTime startDayForView = mState.getItem(offset);
        FZLog.d("EndlessWeekAdapter", "Created for week adapter: " + startDayForView.toString() + " position: " + offset);
        weekView.setStartDay(startDayForView, mState.getSelectDay());
        weekView.setOnCellClickListener(mState);
        return weekView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view itself, so identity identifies the page.
        return view == o;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getRealCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int handleNewPage(int toPage) {
        // The requested page is returned unchanged.
        return toPage;
    }
}
