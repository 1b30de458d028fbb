/*
 * Lays out one row of seven equal-width day cells and binds them to consecutive dates from a given
 * week start. A click on a cell goes to the current OnCellClickListener with that cell's index, 0
 * to 6. setStartDay assigns the dates first and then applies the selection, which each cell
 * decides for itself.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * One week of day cells in a row, each cell as wide as a seventh of the row.
 */
public class WeekView extends LinearLayout implements ISelectView {

    /**
     * Filled once in setupUI with exactly DAYS_PER_WEEK cells; the cell at index i shows weekStart
     * plus i days.
     */
    private final List<CalendarCellView> mCells = new ArrayList<CalendarCellView>();
    /**
     * Read when a click happens, so a listener set after setup still gets clicks; while it is
     * null, clicks are dropped.
     */
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private DateTime mStartDay;

    public WeekView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < DateTimeConstants.DAYS_PER_WEEK; i++) {
            // Copied to a final local so that each click handler keeps its own index.
            final int position = i;
            final CalendarCellView cell = new CalendarCellView(context);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnCellClickListener != null) {
                        mOnCellClickListener.onCellClick(cell, position);
                    }
                }
            });
            // Width 0 with weight 1 splits the row into seven equal shares, whatever the cells
            // contain.
            this.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            this.mCells.add(cell);
        }
    }

    /**
     * Shows the seven days from weekStart and marks the selected one.
     */
    public void setStartDay(DateTime weekStart, DateTime selected) {
        this.mStartDay = weekStart;
        for (int i = 0; i < this.mCells.size(); i++) {
            // For a week starting on the 29th of a 30-day month, cell 0 gets the 29th and cell 2
            // the 1st of the next month, because plusDays crosses month ends.
            this.mCells.get(i).setDay(weekStart.plusDays(i));
        }
        // Runs after the days are set, because setSelectDay skips any cell whose day is still
        // null.
        this.setSelectDay(selected);
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener clickListener) {
        this.mOnCellClickListener = clickListener;
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        boolean selected = false;
        for (CalendarCellView cell : this.mCells) {
            // Every cell is visited even after a match, so each one gets the day; the result is
            // true if any cell's initialize returns true.
            if (cell.getDay() != null && cell.initialize(day)) {
                selected = true;
            }
        }
        return selected;
    }

    @Override
    public int getSelectValue() {
        // 0 before any start day is set; otherwise the ISO week number of the row's first day,
        // from 1 to 52 or 53.
        return this.mStartDay == null ? 0 : this.mStartDay.getWeekOfWeekyear();
    }
}
