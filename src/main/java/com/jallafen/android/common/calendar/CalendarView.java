package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * One month grid: a month title row followed by six rows of seven cells.
 */
public class CalendarView extends GridLayout implements
        CalendarAdapter.OnCellClickListener, ISelectView {

    /**
     * Interface for listening for clicks on a cell whose month doesn't match the month
     * being displayed.
     */
    public interface OnDifferentMonthChangeListener {
        void onDifferentMonth(int month);
    }

    // Divider paint and monthText padding
    private static Paint sDividerPaint = new Paint();
    private static int sMonthPadding = DeviceInfo.dip(10, Application.getInstance());

    /**
     * Cell height equals one seventh of screen width, making cells square across seven columns.
     */
    public static int sCellHeight = Application.getInstance()
            .getResources().getDisplayMetrics().widthPixels / 7;
    private TextView mMonthText;
    private ArrayList<CalendarCellView> mCells = new ArrayList<CalendarCellView>();
    // The Adapter that handles the internal data.
    private CalendarAdapter mAdapter;
    private OnDifferentMonthChangeListener mDifferentMonthChangeListener;
    private CalendarAdapter.OnCellClickListener mCellClick;

    // The month of this display.
    private DateTime mMonth;
    static {
        sDividerPaint.setColor(
                Application.getColorForResource(R.color.calendar_divider_color));

        sDividerPaint
                .setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
    }

    public CalendarView(Context context) {
        super(context);

        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUI();
    }

    /**
     * Set up the CalendarView UI.
     */
    protected void setupUI() {
        // Adapter starts with no listener; setMonth attaches this view as the cell click listener.
        mAdapter = new CalendarAdapter(null, DateUtils.getLenientDay());
        setColumnCount(1);

        // Create the monthText display.
        mMonthText = new TextView(getContext());
        mMonthText.setLayoutParams(new GridLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)));
        mMonthText
                .setPadding(sMonthPadding, sMonthPadding, sMonthPadding, sMonthPadding);
        mMonthText.setBackgroundColor(
                Application.getColorForResource(R.color.month_color));
        mMonthText.setGravity(Gravity.CENTER);
        mMonthText.setTextColor(Application.getColorForResource(R.color.black));
        mMonthText.setTextSize(20);
        addView(mMonthText);

        // Add the rows of CalendarCellViews.
        for (int week = 0; week < 6; week++) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            // Add the cells.
            for (int day = week * 7; day < (week + 1) * 7; day++) {
                CalendarCellView cell = mAdapter.getView(day, null, layout);

                if (cell != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            sCellHeight);

                    // assign weight for cell width uniformity
                    params.weight = 1;

                    // center the cell within its slot
                    params.gravity = Gravity.CENTER;

                    layout.addView(cell, params);
                    mCells.add(cell);
                }
            }

            addView(layout);
        }

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                for (int i = 0; i < mCells.size(); i++) {
                    CalendarCellView oldCell = mCells.get(i);
                    // Rebinds each cell in place, passing the old view for reuse, and keeps the
                    // list in step with whatever the adapter returns.
                    CalendarCellView newCell = mAdapter.getView(i, oldCell, (ViewGroup) oldCell.getParent());
                    mCells.set(i, newCell);
                }
            }
        });
    }

    /**
     * Set the listener for when the cell is clicked.
     *
     * @param clickListener The listener callback.
     */
    public void setCellClickListener(final CalendarAdapter.OnCellClickListener clickListener) {
        mCellClick = clickListener;
    }

    /**
     * Set the OnDifferentMonthChangeListener for different month callback.
     *
     * @param listener The listener callback.
     */
    public void setOnDifferentMonthChangeListener(final OnDifferentMonthChangeListener listener) {
        mDifferentMonthChangeListener = listener;
    }

    /**
     * Set the month for this display.
     * @param month         The month to display (for monthText text).
     * @param selectedDate  The selected date.
     */
    public void setMonth(final DateTime month, final DateTime selectedDate) {
        // mMonth comes from the adapter's start day after setting, not from the given month
        // argument.
        mAdapter.setCurrentDay(month);

        // Load the month text.
        mMonth = mAdapter.getStartDay();
        mMonthText.setText(DateUtils.getMonthYearString(mMonth.getMonthOfYear(), mMonth.getYear()));

        // Load the cells.
        mAdapter.setOnCellClickListener(this);
        setSelectDay(selectedDate);
    }

    /**
     * Cells outside the displayed month are marked different and never selected; returns true when
     * any in-month cell reports a change.
     */
    @Override
    public boolean setSelectDay(final DateTime day) {
        // if the month is null, no selected date!
        if (mMonth == null) { return false; }

        // If the selected day was given, make sure only that one is marked as selected.
        boolean dayUpdated = false;
        for (CalendarCellView cell : mCells) {
            if (cell == null) { continue; }

            // Make sure the cell has the same month.
            boolean monthMatch = ((cell.getDay() != null) &&
                    (mMonth != null) &&
                    (cell.getDay().getMonthOfYear()  == mMonth.getMonthOfYear()));

            // Set the selected state.
            if (monthMatch && cell.initialize(day)) {
                dayUpdated = true;
            } else if (!monthMatch) {
                cell.setIsDifferentMonth();
            }
        }

        return dayUpdated;
    }

    @Override
    public void onCellClick(final CalendarCellView cell, final int position) {
        if (mCellClick != null) {
            mCellClick.onCellClick(cell, position);
        }

        // If this is a different month from the month being displayed, update
        // the display.
        if (cell.getDay().getMonthOfYear() != mMonth.getMonthOfYear() &&
                (mDifferentMonthChangeListener != null)) {
            mDifferentMonthChangeListener.onDifferentMonth(cell.getDay().getMonthOfYear());
        }
    }

    /**
     * Override to draw calendar dividers.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        FZLog.d("CalendarView", "Dispatch called");

        canvas.save();

        // Add a line above the top of the calendar.
        canvas.drawLine(0, 0, canvas.getWidth(), 0, sDividerPaint);

        // Draw the vertical dividers, using the first row of cells for positions.
        LinearLayout layout = (LinearLayout) getChildAt(1);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Draw the left edge only once.
            if (i == 0) {
                float left = child.getLeft();
                canvas.drawLine(left, layout.getTop(), left, getBottom(), sDividerPaint);
            }

            float right = child.getRight();
            canvas.drawLine(right, layout.getTop(), right, canvas.getHeight(), sDividerPaint);
        }

        // Draw the bottom line of each row.
        for (int i = 1; i < getChildCount(); i++) {
            layout = (LinearLayout) getChildAt(i);

            float bottom = layout.getBottom();
            canvas.drawLine(0, bottom, canvas.getWidth(), bottom, sDividerPaint);
        }

        canvas.restore();
    }

    /**
     * @return Return the month value associated with this display.
     */
    public DateTime getMonth() {
        return mMonth;
    }

    /**
     * @see com.jallafen.android.common.calendar.ISelectView#getSelectValue()
     */
    @Override
    public int getSelectValue() {
        return mMonth.getMonthOfYear();
    }
}
