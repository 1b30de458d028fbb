package com.jallafen.android.common.adapters.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.DashboardEventCellView;
import com.jallafen.android.common.views.DashboardExtraCell;
import com.jallafen.android.common.views.DashboardWorkoutCell;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Cells of one day's events: plan workouts, extra logged workouts and links, then a row to log a
 * workout on that day. Cell taps go to the responder; the list follows the day's CalendarDay.
 */
public class WorkoutDayAdapter extends BaseAdapter {

    private static final int TYPE_WORKOUT = 0;
    private static final int TYPE_EXTRA = 1;
    private static final int TYPE_ADD = 2;

    private DateTime mDay;
    private CalendarDay mCalendarDay;
    private MessageDelegate mResponder;

    private List<Event> mEvents = new ArrayList<Event>();
    private int mExtraStart;
    private int mExtraEnd;

    /**
     * Held here because CalendarDay keeps its listeners weakly.
     */
    private final CalendarDay.OnDayUpdatedListener mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(CalendarDay calDay) {
            loadEvents();
            notifyDataSetChanged();
        }
    };

    /**
     * With no calendarDay the day's shared one is taken from CalendarCache.
     */
    public WorkoutDayAdapter(DateTime day, CalendarDay calendarDay, MessageDelegate responder) {
        this.mDay = day;
        this.mCalendarDay = calendarDay != null ? calendarDay : CalendarCache.getCalendarDayForDay(day);
        this.mResponder = responder;
        this.mCalendarDay.registerDayListener(this.mDayUpdatedListener);
        this.loadEvents();
    }

    public DateTime getDay() {
        return this.mDay;
    }

    public void setResponder(MessageDelegate responder) {
        this.mResponder = responder;
        this.notifyDataSetChanged();
    }

    private void loadEvents() {
        this.mEvents = new ArrayList<Event>(this.mCalendarDay.planWorkoutEvents());
        this.mExtraStart = this.mEvents.size();
        this.mEvents.addAll(this.mCalendarDay.extraWorkoutEvents());
        this.mExtraEnd = this.mEvents.size();
        this.mEvents.addAll(this.mCalendarDay.linkEvents());
    }

    // **********************************************************************
    // BaseAdapter
    // **********************************************************************

    @Override
    public int getCount() {
        // The last row logs a workout; it needs someone to tell.
        return this.mEvents.size() + (this.mResponder != null ? 1 : 0);
    }

    @Override
    public Event getItem(int position) {
        return position < this.mEvents.size() ? this.mEvents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= this.mEvents.size()) {
            return TYPE_ADD;
        }
        return (position >= this.mExtraStart && position < this.mExtraEnd) ? TYPE_EXTRA : TYPE_WORKOUT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int type = this.getItemViewType(position);

        if (type == TYPE_ADD) {
            DashboardWorkoutCell addCell = new DashboardWorkoutCell(context, this.mResponder, R.layout.view_dashboard_add_cell);
            addCell.setText(context.getString(R.string.dashboard_add_workout));
            addCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mResponder != null) {
                        mResponder.handleMessage("showLoggerOptions", mDay);
                    }
                }
            });
            return addCell;
        }

        DashboardEventCellView cell;
        if (type == TYPE_EXTRA) {
            cell = convertView instanceof DashboardExtraCell ? (DashboardExtraCell) convertView
                    : new DashboardExtraCell(context, this.mResponder);
        } else {
            cell = convertView instanceof DashboardWorkoutCell ? (DashboardWorkoutCell) convertView
                    : new DashboardWorkoutCell(context, this.mResponder, R.layout.view_dashboard_workout_cell);
        }
        cell.setEvent(this.getItem(position));
        return cell;
    }
}
