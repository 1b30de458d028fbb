/*
 * Shows one workout day per list item in a list that acts as endless, reporting Integer.MAX_VALUE
 * items over a LinkedList of WorkoutDayAdapter objects, one per day. setCurrentDay seeds fourteen
 * days around a start day. getItem turns a list position into an index relative to that start day
 * using the EndlessStickyListView and getStartingIndex, and handleNewPage adds a day at either end
 * when that index falls outside the list. Each day has its own sticky header keyed by day of year;
 * building a header also updates the selected day and notifies the OnDayChangeListener.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.WorkoutDayView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.poweradapter.PowerObjectAdapter;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.LinkedList;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessListAdapter extends PowerObjectAdapter<LinkedList<WorkoutDayAdapter>, WorkoutDayAdapter>
        implements EndlessAdapter, StickyListHeadersAdapter {
    private EndlessStickyListView mListView;
    private DateTime mStartDay;
    private OnDayChangeListener mListener;
    private DateTime mSelectedDay;
    private MessageDelegate mResponder;

    public EndlessListAdapter(EndlessStickyListView endlessView, DateTime startDay, MessageDelegate workoutResponder) {
        super();
        mListView = endlessView;
        mObjects = new LinkedList<WorkoutDayAdapter>();
        mResponder = workoutResponder;
        setCurrentDay(startDay);
    }

    /**
     * Called when list must navigate to day
     *
     * @param startDay
     *         Day to navigate.
     */
    public void setCurrentDay(DateTime startDay) {
        if (startDay == null) {
            startDay = DateUtils.getLenientDay();
        }
        mStartDay = startDay;
        mSelectedDay = startDay;
        mObjects.clear();
        int currentDayOfYear = startDay.getDayOfYear();
        // Offsets run from −7 to +6, so fourteen days are added with the start day at index 7;
        // using plusDays on the offset handles year boundaries.
        for (int c = currentDayOfYear - 7; c < currentDayOfYear + 7; c++) {
            DateTime selectedDay = startDay.plusDays(c - currentDayOfYear);
            WorkoutDayAdapter adapter = new WorkoutDayAdapter(selectedDay, null, mResponder);
            mObjects.add(adapter);
        }
    }

    public void setOnDayChangeListener(OnDayChangeListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkoutDayView workoutDayView;

        if (convertView == null) {
            workoutDayView = new WorkoutDayView(parent.getContext());
        } else {
            workoutDayView = (WorkoutDayView)convertView;
            // A recycled day view is emptied before the new day is bound.
            workoutDayView.removeAllViews();
        }

        workoutDayView.setWorkoutDayAdapter(getItem(position));
        workoutDayView.setWorkoutResponder(mResponder);
        return workoutDayView;
    }

    @Override
    public int getRealCount() {
        return mObjects.size();
    }

    @Override
    public WorkoutDayAdapter getItem(int position) {
        // The view's index from the start plus the start day's index gives a list index, which
        // handleNewPage may extend and adjust.
        position = handleNewPage(mListView.getIndexFromStart(position) + getStartingIndex());
        return super.getItem(position);
    }

    @Override
    public int handleNewPage(int position) {
        // Only one day is added per call: with 14 items, index 14 or index 20 both append one day
        // and return 14.
        if (position >= mObjects.size()) {
            DateTime lastDay = mObjects.get(mObjects.size() - 1).getDay();
            lastDay = lastDay.plusDays(1);
            mObjects.add(mObjects.size(), new WorkoutDayAdapter(lastDay, null, mResponder));
            position = mObjects.size() - 1;
        } else if (position < 0) {
            DateTime firstDay = mObjects.get(0).getDay();
            firstDay = firstDay.minusDays(1);
            // Prepending shifts every existing index up by one; getStartingIndex finds the start
            // day again on its next call.
            mObjects.add(0, new WorkoutDayAdapter(firstDay, null, mResponder));
            position = 0;
        }
        return position;
    }

    @Override
    public int getStartingIndex() {
        // Searches from the middle upward, then downward, matching only day-of-year; the downward
        // loop stops before index 0, which is only reached through the final return 0.
        for (int i = mObjects.size() / 2; i < mObjects.size(); i++) {
            if (mObjects.get(i).getDay().getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }
        for (int i = (mObjects.size() / 2 - 1); i > 0; i--) {
            if (mObjects.get(i).getDay().getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TypefacedTextView headerView;
        if (convertView == null) {
            headerView = new TypefacedTextView(parent.getContext());
            headerView.setTextSize(14);
            headerView.setFontName(parent.getContext().getString(R.string.font_roboto_light));
            int padding = DeviceInfo.dip(5, parent.getContext());
            headerView.setPadding(2 * padding, padding, padding, padding);
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            headerView.setGravity(Gravity.LEFT);
        } else {
            headerView = (TypefacedTextView)convertView;
        }

        DateTime day = getItem(position).getDay();

        // Compares references, so a different DateTime object for the same day also counts as a
        // change and calls the listener.
        if (day != mSelectedDay) {
            mSelectedDay = day;
            if (mListener != null) {
                mListener.onDayChanged(day);
            }
        }

        String startString;

        // Produces text such as "Today - " followed by the month/day/year string, with dark
        // colors; other days get light colors and "Yesterday" or the weekday name.
        if (DateUtils.isCurrentDay(mSelectedDay)) {
            headerView.setBackgroundColor(parent.getResources().getColor(R.color.section_header_dark_color));
            headerView.setTextColor(parent.getResources().getColor(android.R.color.white));
            startString = "Today";
        } else {
            headerView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.section_header_light_color));
            headerView.setTextColor(parent.getContext().getResources().getColor(R.color.workout_day_header_color));
            if (DateUtils.isYesterday(mSelectedDay)) {
                startString = "Yesterday ";
            } else {
                startString = StringUtils.capitalizeFirstLetter(DateUtils.getFullDayString(mSelectedDay.getDayOfWeek()));
            }
        }
        headerView.setText(startString + " - " + DateUtils.getMonthDayYear(mSelectedDay));

        return headerView;
    }

    @Override
    public long getHeaderId(int position) {
        // Day of year as the id, so two days exactly a year apart share a header id.
        return getItem(position).getDay().getDayOfYear();
    }

    public DateTime getSelectedDay() {
        return mSelectedDay;
    }

    @Override
    public int getCount() {
        // Reported as effectively unbounded so scrolling never reaches an end; the real number of
        // days loaded comes from getRealCount.
        return Integer.MAX_VALUE;
    }

    public interface OnDayChangeListener {
        void onDayChanged(DateTime day);
    }
}
