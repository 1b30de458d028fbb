package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;

import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.endlessviews.IEndlessComponent;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

/**
 * State shared by the endless week and month pagers: the start day, the selected day and the page
 * views alive now. Pages are addressed by their offset from the start page; offset 0 shows the
 * week or month of the start day.
 */
public class CalendarState<V extends View & ISelectView> implements CalendarAdapter.OnCellClickListener {

    public enum Mode {
        WEEK,
        MONTH
    }

    /**
     * Fills a page view for the page at the given offset.
     */
    public interface Initializer<V> {
        void initializeComponent(int position, V view);
    }

    private final Context mContext;
    private final Mode mMode;
    private final Class<V> mViewClass;

    private DateTime mStart;
    private DateTime mSelectDay;

    private IEndlessComponent mEndlessComponent;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private DataSetObserver mObservable;
    private Initializer<V> mInitializer;

    // Page views by offset. Each page gets a new view.
    private final SparseArray<V> mViews = new SparseArray<>();

    public CalendarState(Context context, Mode mode, Class<V> viewClass, DateTime start) {
        this.mContext = context;
        this.mMode = mode;
        this.mViewClass = viewClass;
        this.mStart = lenient(start);
        this.mSelectDay = this.mStart;
    }

    // **********************************************************************
    // Setup
    // **********************************************************************

    public void setEndlessComponent(IEndlessComponent endlessComponent) {
        this.mEndlessComponent = endlessComponent;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener clickListener) {
        this.mOnCellClickListener = clickListener;
    }

    public void setObservable(DataSetObserver observable) {
        this.mObservable = observable;
    }

    public void initialize(Initializer<V> initializer) {
        this.mInitializer = initializer;
    }

    // **********************************************************************
    // Days
    // **********************************************************************

    /**
     * Makes the given day the start day and selected day: live pages are filled again for their
     * offsets and the pager goes back to the start page.
     */
    public void setCurrentDay(DateTime day) {
        this.mStart = lenient(day);
        this.mSelectDay = this.mStart;

        if (this.mInitializer != null) {
            for (int i = 0; i < this.mViews.size(); i++) {
                this.mInitializer.initializeComponent(this.mViews.keyAt(i), this.mViews.valueAt(i));
            }
        }

        if (this.mEndlessComponent != null) {
            int current = this.mEndlessComponent.getCurrentItem();
            int startPage = current - this.mEndlessComponent.getIndexFromStart(current);
            this.mEndlessComponent.setCurrentItem(startPage, false);
        }

        if (this.mObservable != null) {
            this.mObservable.onChanged();
        }
    }

    /**
     * Marks the day selected on every live page; true when a page shows it.
     */
    public boolean setSelectDay(DateTime day) {
        this.mSelectDay = lenient(day);

        boolean shown = false;
        for (int i = 0; i < this.mViews.size(); i++) {
            shown |= this.mViews.valueAt(i).setSelectDay(this.mSelectDay);
        }
        return shown;
    }

    public DateTime getSelectDay() {
        return this.mSelectDay;
    }

    public DateTime getStart() {
        return this.mStart;
    }

    /**
     * Number of the start page's week (WEEK) or month (MONTH); a page offset added to it numbers
     * that page. The strip turns a week number into a day of today's weekyear, so weeks count on
     * from today's; the month pager reads a month against the start's year.
     */
    public int getStartingIndex() {
        if (this.mMode == Mode.WEEK) {
            DateTime today = DateUtils.getLenientDay();
            return today.getWeekOfWeekyear() + Days.daysBetween(weekStart(today).toLocalDate(), weekStart(this.mStart).toLocalDate()).getDays() / 7;
        }
        return this.mStart.getMonthOfYear();
    }

    /**
     * First day of the week (from Sunday) or of the month shown at the given offset.
     */
    public DateTime getItem(int offset) {
        if (this.mMode == Mode.WEEK) {
            return weekStart(this.mStart).plusWeeks(offset);
        }
        return this.mStart.withDayOfMonth(1).plusMonths(offset);
    }

    // **********************************************************************
    // Views
    // **********************************************************************

    /**
     * A new page view for the offset. Views no longer attached are forgotten.
     */
    public V getView(int offset) {
        for (int i = this.mViews.size() - 1; i >= 0; i--) {
            if (this.mViews.valueAt(i).getParent() == null) {
                this.mViews.removeAt(i);
            }
        }

        V view;
        try {
            view = this.mViewClass.getConstructor(Context.class).newInstance(this.mContext);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + this.mViewClass.getName(), e);
        }
        this.mViews.put(offset, view);
        return view;
    }

    // **********************************************************************
    // CalendarAdapter.OnCellClickListener
    // **********************************************************************

    @Override
    public void onCellClick(CalendarCellView cell, int position) {
        this.setSelectDay(cell.getDay());

        if (this.mOnCellClickListener != null) {
            this.mOnCellClickListener.onCellClick(cell, position);
        }
    }

    private static DateTime weekStart(DateTime day) {
        return day.minusDays(day.getDayOfWeek() % 7);
    }

    /**
     * Day arithmetic past the ends of a field (month 13, week 54) rolls over in a lenient
     * chronology; the pagers rely on it.
     */
    private static DateTime lenient(DateTime day) {
        return day.withChronology(LenientChronology.getInstance(GregorianChronology.getInstance(day.getZone())));
    }
}
