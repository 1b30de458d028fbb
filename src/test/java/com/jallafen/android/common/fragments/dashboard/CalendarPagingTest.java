/*
 * Robolectric tests of the calendar date arithmetic behind the dashboard. cells() walks a month
 * pager's page views and gathers the day cells of one month's grid, and lenient() builds noon
 * dates in the same lenient Gregorian chronology CalendarState puts its days in, so page sums past
 * December roll into the next year. The tests check a December grid's span and that tapping a
 * January cell moves the pager one page on, and that the events window of 2 January 2027 holds
 * that day. They also check that the day strip lists an event moved 53 weeks ahead, and that a
 * cell taken off screen and put back gets a day-updated listener from setDay.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarPager;
import com.jallafen.android.common.calendar.CalendarView;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.DashboardDayStripView;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The date arithmetic the dashboard's pagers rest on: month grids, week windows and page numbers
 * that cross a year.
 */
public class CalendarPagingTest extends AppTestCase {
    /**
     * The day cells of the month pager's page of that month, a week to a row.
     */
    static List<CalendarCellView> cells(View calendarPager, int year, int month) {
        List<CalendarCellView> cells = new ArrayList<>();
        // The pager's first child holds the page views, one CalendarView per live page.
        ViewGroup pages = (ViewGroup) ((ViewGroup) calendarPager).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            CalendarView page = (CalendarView) pages.getChildAt(i);
            // The month test sits in the loop condition, so a page of any other month adds no
            // cells. Row starts at 1, so child 0 of each page is left out.
            for (int row = 1; page.getMonth().getYear() == year && page.getMonth().getMonthOfYear() == month && row < page.getChildCount(); row++) {
                ViewGroup week = (ViewGroup) page.getChildAt(row);
                for (int j = 0; j < week.getChildCount(); j++) {
                    cells.add((CalendarCellView) week.getChildAt(j));
                }
            }
        }
        return cells;
    }

    /**
     * Lenient chronology in the default zone, so a date built here matches the chronology the
     * pagers do their arithmetic in.
     */
    private static DateTime lenient(int year, int month, int day) {
        return new DateTime(year, month, day, 12, 0, LenientChronology.getInstance(GregorianChronology.getInstance()));
    }

    @Test
    public void aDecemberGridPagesOnToJanuaryWhenItsGreyDayIsTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarPager pager = new CalendarPager(activity);
        activity.setContentView(pager);
        // Gathers every selected page number; the last one is the page now shown.
        final List<Integer> months = new ArrayList<>();
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int month) {
                months.add(month);
            }
        });
        pager.setStart(lenient(2026, 12, 15));
        settle();

        List<CalendarCellView> cells = cells(pager, 2026, 12);
        // six weeks from the Sunday on or before the 1st
        assertEquals(42, cells.size());
        // 1 December 2026 is a Tuesday, so the grid starts on Sunday 29 November. Cell 41 is 41
        // days later: 2 days of November and 31 of December make 33, and the last 9 reach 9
        // January.
        assertEquals("2026-11-29", cells.get(0).getDay().toLocalDate().toString());
        assertEquals("2027-01-09", cells.get(41).getDay().toLocalDate().toString());

        // Cell 36 is 4 January 2027: cell 33 is 1 January, three cells on.
        cells.get(36).performClick();
        settle();
        // month 13 of 2026 is January 2027, one page on
        assertEquals(Integer.valueOf(13), months.get(months.size() - 1));
    }

    @Test
    public void theWeekWindowOfANewYearsDayHoldsIt() {
        signIn("client@example.com", "client123");
        // 2 January 2027 lies in the last ISO week of 2026
        Map<String, Object> window = DashboardDayStripView.apiParamsEventsForDate(lenient(2027, 1, 2));
        // The day in Unix seconds, the unit the window's start and end are compared in. Start is
        // inclusive and end exclusive.
        long day = lenient(2027, 1, 2).getMillis() / 1000;
        assertTrue((Long) window.get("start") <= day && day < (Long) window.get("end"));
    }

    @Test
    public void theDayStripLoadsTheWeekItWasMovedTo() {
        signIn("client@example.com", "client123");
        // 53 weeks on is 371 days: the same weekday a year and a week ahead, so its week number
        // runs past the current year's last week.
        LocalDate nextYear = LocalDate.now().plusWeeks(53);
        JSONObject move = new JSONObject();
        move.put("id", 102);
        move.put("type", "workout");
        // The move's date goes as MM/dd/yyyy.
        move.put("date", String.format("%02d/%02d/%d", nextYear.getMonthValue(), nextYear.getDayOfMonth(), nextYear.getYear()));
        result(Event.move(move));
        startMain();

        DashDayFragment day = content(DashboardParentFragment.class).getDashDayChild();
        // The fragment is turned to the moved event's day, and refresh() reloads that day's list
        // before the rows are read.
        day.setCurrentDay(lenient(nextYear.getYear(), nextYear.getMonthValue(), nextYear.getDayOfMonth()));
        day.refresh();
        settle();
        // The moved workout, followed by the list's "Log a workout" row.
        assertEquals(List.of("Pull & Hinge", "Log a workout"), rows((ListView) this.main.findViewById(R.id.dayListView)));
    }

    @Test
    public void aCellPutBackOnScreenFollowsItsNewDay() {
        signIn("client@example.com", "client123");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarCellView cell = new CalendarCellView(activity);
        activity.setContentView(cell);
        ((ViewGroup) cell.getParent()).removeView(cell);
        // The cell is detached once and attached again before setDay is called on it.
        activity.setContentView(cell);
        cell.setDay(lenient(2026, 12, 15));
        assertNotNull(cell.getDayUpdatedListener());
    }
}
