/*
 * Switches the dashboard to navigation item 1, the calendar, and taps the cell two days after
 * today in the current month's page. It then checks that the day list shows that day's server
 * events and that the action-bar month label follows the tapped day. The Today menu item is then
 * expected to bring back today's rows and month.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarCellView;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import static com.jallafen.android.common.fragments.dashboard.CalendarPagingTest.cells;
import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.dayRows;
import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.rows;
import static org.junit.Assert.assertEquals;

/**
 * The dashboard's Calendar tab, its month label in the action bar and the Today action.
 */
public class CalendarDashboardFragmentTest extends AppTestCase {
    /**
     * The label sits in the action bar, outside the content view, so the search starts at the
     * window's decor view.
     */
    private String monthLabel() {
        return ((TextView) this.main.getWindow().getDecorView().findViewById(R.id.monthYear)).getText().toString();
    }

    private static String monthOf(LocalDate day) {
        // Locale.US keeps the full month name in English, followed by the four-digit year.
        return day.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
    }

    @Test
    public void pagesToTheTappedDayAndBackToToday() {
        start("client@example.com", "client123");
        this.main.getActionBar().setSelectedNavigationItem(1);
        settle();
        LocalDate today = LocalDate.now();
        assertEquals(monthOf(today), monthLabel());
        ListView list = this.main.findViewById(R.id.dayListView);
        List<JSONObject> events = server.events(2);

        LocalDate benchDay = today.plusDays(2);
        // The cell's date and the java.time date are matched through their ISO yyyy-MM-dd text,
        // because the two are different date types.
        for (CalendarCellView cell : cells(this.main.findViewById(R.id.calendarPager), today.getYear(), today.getMonthValue())) {
            if (cell.getDay().toLocalDate().toString().equals(benchDay.toString())) {
                cell.performClick();
                break;
            }
        }
        settle();
        // The day list is rendered through its adapter, so rows that are off screen are compared
        // too.
        assertEquals(dayRows(events, benchDay), rows(list));
        assertEquals(monthOf(benchDay), monthLabel());

        menu(R.id.today);
        assertEquals(dayRows(events, today), rows(list));
        assertEquals(monthOf(today), monthLabel());
    }
}
