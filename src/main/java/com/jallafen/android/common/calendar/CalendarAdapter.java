package com.jallafen.android.common.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.joda.time.DateTime;

/**
 * Cells of one month grid: six weeks of days starting on the Sunday on or before the first of the
 * month, so days of the months around it fill the first and last rows.
 */
public class CalendarAdapter extends BaseAdapter {

    /**
     * Told when a day cell is tapped; position is the cell's index in its grid or week.
     */
    public interface OnCellClickListener {
        void onCellClick(CalendarCellView cell, int position);
    }

    /**
     * Six rows of seven cells. Six rows always fit a month: 31 days starting on a Saturday fill 6
     * + 31 = 37 cells.
     */
    private static final int CELL_COUNT = 42;

    private OnCellClickListener mOnCellClickListener;

    // First of the month shown and the first day of its grid.
    private DateTime mStartDay;
    private DateTime mFirstGridDay;

    public CalendarAdapter(OnCellClickListener clickListener, DateTime day) {
        this.mOnCellClickListener = clickListener;
        this.setMonth(day);
    }

    // **********************************************************************
    // Public API
    // **********************************************************************

    /**
     * Shows the month holding the given day and rebinds the cells.
     */
    public void setCurrentDay(DateTime day) {
        this.setMonth(day);
        this.notifyDataSetChanged();
    }

    /**
     * The first day of the month shown.
     */
    public DateTime getStartDay() {
        return this.mStartDay;
    }

    public void setOnCellClickListener(OnCellClickListener clickListener) {
        this.mOnCellClickListener = clickListener;
    }

    // **********************************************************************
    // BaseAdapter
    // **********************************************************************

    @Override
    public int getCount() {
        return CELL_COUNT;
    }

    @Override
    public DateTime getItem(int position) {
        // For a month whose first is a Wednesday, the grid starts 3 days earlier, so position 3 is
        // the first of the month.
        return this.mFirstGridDay.plusDays(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CalendarCellView getView(final int position, View convertView, ViewGroup parent) {
        final CalendarCellView cell;
        if (convertView instanceof CalendarCellView) {
            cell = (CalendarCellView) convertView;
        } else {
            cell = new CalendarCellView(parent.getContext());
        }

        cell.setDay(this.getItem(position));
        // The listener is set again on every bind, so a recycled cell reports its current
        // position.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCellClickListener != null) {
                    mOnCellClickListener.onCellClick(cell, position);
                }
            }
        });
        return cell;
    }

    // **********************************************************************
    // Private
    // **********************************************************************

    private void setMonth(DateTime day) {
        // Only the day changes; the time of day and zone of the given day are kept.
        this.mStartDay = day.withDayOfMonth(1);
        // Joda numbers Monday 1 to Sunday 7, so Sunday steps back 0 days and Saturday 6.
        this.mFirstGridDay = this.mStartDay.minusDays(this.mStartDay.getDayOfWeek() % 7);
    }
}
