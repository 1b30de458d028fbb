/*
 * Tests the Day tab and supplies helpers that other dashboard tests import. dayRows builds the
 * expected rows from the server's events, rows renders every adapter row, and sunday and
 * tapStripDay move through the week strip. The first test finds the Morning Run day, taps it, and
 * checks its rows, its complete state in CalendarCache, the week's calorie total summed from the
 * server's workouts, and the date prefilled when logging from that day. The second test moves an
 * event six weeks ahead, deletes it there, and expects only the log row to remain.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The dashboard's Day tab: a week strip, the chosen day's events and that week's totals.
 */
public class DashDayFragmentTest extends AppTestCase {
    /**
     * The texts of the events the server holds for a user on a day, then the row to log one.
     */
    static List<String> dayRows(List<JSONObject> events, LocalDate day) {
        List<String> rows = new ArrayList<>();
        for (JSONObject event : events) {
            // A day matches only when its epoch day times 86400 equals the event's date exactly.
            // For example, epoch day 20000 matches 1728000000.
            if (event.getLongValue("date") == day.toEpochDay() * 86400) {
                rows.add(event.getString("text"));
            }
        }
        // The log row always ends the list, even on a day with no events.
        rows.add("Log a workout");
        return rows;
    }

    /**
     * The texts of every row of a list, as it shows them when scrolled through.
     */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Calling getView with a null convertView builds a fresh row for every position. Unlike
        // the list's children, this includes rows that are off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    static LocalDate sunday(LocalDate day) {
        // Weeks start on Sunday, and a Sunday maps to itself.
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
    }

    /**
     * Swipes the strip to the day's week and taps the day.
     */
    static void tapStripDay(MainActivity main, LocalDate day) {
        ViewPager pager = main.findViewById(R.id.numberPager);
        // The pager's current page is taken to be this week, and the week difference between the
        // two Sundays is added without smooth scrolling. For example, from a Thursday the day ten
        // days ahead is a Sunday, and the Sundays are 14 days apart, so the pager moves two pages.
        pager.setCurrentItem(pager.getCurrentItem() + (int) ChronoUnit.WEEKS.between(sunday(LocalDate.now()), sunday(day)), false);
        // Every page the pager keeps as a child is searched, and the first cell with the day's ISO
        // text is clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup week = (ViewGroup) pager.getChildAt(i);
            for (int j = 0; j < week.getChildCount(); j++) {
                CalendarCellView cell = (CalendarCellView) week.getChildAt(j);
                if (cell.getDay().toLocalDate().toString().equals(day.toString())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    @Test
    public void showsTheChosenDayWithItsWeeksTotalsAndLogsOnIt() {
        MainActivity main = start("client@example.com", "client123");
        ListView list = main.findViewById(R.id.dayListView);
        List<JSONObject> events = server.events(2);
        assertEquals(dayRows(events, LocalDate.now()), rows(list));

        LocalDate runDay = null;
        for (JSONObject event : events) {
            if ("Morning Run".equals(event.getString("text"))) {
                // Dividing by 86400 turns the event's seconds back into an epoch day. If several
                // events match, the last one wins.
                runDay = LocalDate.ofEpochDay(event.getLongValue("date") / 86400);
            }
        }
        tapStripDay(main, runDay);
        settle();

        assertEquals(dayRows(events, runDay), rows(list));
        assertEquals(CalendarCellView.State.COMPLETE, CalendarCache.getCalendarDayForDay(new DateTime(runDay.toString())).getState());
        long calories = 0;
        for (JSONObject workout : server.records("workouts")) {
            // Only workouts from the strip week's Sunday through Saturday count, which means days
            // 0 to 6 after that Sunday.
            long days = ChronoUnit.DAYS.between(sunday(runDay), LocalDate.ofEpochDay(workout.getLongValue("workout_date") / 86400));
            if (workout.getLongValue("user_id") == 2 && days >= 0 && days < 7) {
                // The calories come from the server's full workout fetched by id, not from the
                // record list.
                calories += server.workout(workout.getLongValue("id")).getLongValue("total_calories");
            }
        }
        // %,d groups thousands with the default locale, so 1234 gives "1,234 cals".
        assertEquals(String.format("%,d cals", calories), ((TextView) main.findViewById(R.id.logCalories)).getText().toString());

        // The last adapter row is the log row, and clicking it opens logging for the shown day.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        settle();
        content(LogWorkoutTypesFragment.class);
        DatePicker picker = main.findViewById(R.id.datePicker);
        // DatePicker months are 0-based, hence the +1.
        assertEquals(runDay, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
    }

    /** An empty answer clears its weeks too: the only event of its weeks, deleted, leaves its day. */
    @Test
    public void deletesTheOnlyEventOfItsWeeks() {
        MainActivity main = start("client@example.com", "client123");
        ListView list = main.findViewById(R.id.dayListView);
        LocalDate later = LocalDate.now().plusWeeks(6);
        DashboardParentFragmentTest.tapEvent(list, "Pull & Hinge");
        settle();
        tap(dialogView(), "Move");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        dialog(DialogInterface.BUTTON_POSITIVE);
        tapStripDay(main, later);
        settle();
        assertEquals(List.of("Pull & Hinge", "Log a workout"), rows(list));

        DashboardParentFragmentTest.tapEvent(list, "Pull & Hinge");
        settle();
        tap(dialogView(), "Delete");
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Both the server's events for that day and the visible list are down to the log row.
        assertEquals(List.of("Log a workout"), dayRows(server.events(2), later));
        assertEquals(List.of("Log a workout"), rows(list));
    }
}
