package com.jallafen.android.common.fragments.dashboard;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarView;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.dayRows;
import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's Calendar tab, its month label in the action bar and the Today action.
 */
public class CalendarDashboardFragmentTest extends AppTestCase
{
    private MainActivity main;

    private List<CalendarCellView> cellsOf(LocalDate month)
    {
        List<CalendarCellView> cells = new ArrayList<>();
        ViewGroup pager = (ViewGroup) ((ViewGroup) this.main.findViewById(R.id.calendarPager)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            CalendarView page = (CalendarView) pager.getChildAt(i);
            if (page.getMonth().getMonthOfYear() == month.getMonthValue() && page.getMonth().getYear() == month.getYear())
            {
                for (int row = 1; row < page.getChildCount(); row++)
                {
                    ViewGroup week = (ViewGroup) page.getChildAt(row);
                    for (int j = 0; j < week.getChildCount(); j++)
                    {
                        cells.add((CalendarCellView) week.getChildAt(j));
                    }
                }
            }
        }
        return cells;
    }

    private String monthLabel()
    {
        return ((TextView) this.main.getWindow().getDecorView().findViewById(R.id.monthYear)).getText().toString();
    }

    private static String monthOf(LocalDate day)
    {
        return day.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
    }

    @Test
    public void pagesToTheTappedDayAndBackToToday()
    {
        signIn("client@example.com", "client123");
        this.main = startMain();
        this.main.getActionBar().setSelectedNavigationItem(1);
        settle();
        LocalDate today = LocalDate.now();
        assertEquals(monthOf(today), monthLabel());
        ListView list = this.main.findViewById(R.id.dayListView);
        List<JSONObject> events = server.events(2);

        LocalDate benchDay = today.plusDays(2);
        for (CalendarCellView cell : cellsOf(today))
        {
            if (cell.getDay().toLocalDate().toString().equals(benchDay.toString()))
            {
                cell.performClick();
                break;
            }
        }
        settle();
        assertEquals(dayRows(events, benchDay), rows(list));
        assertEquals(monthOf(benchDay), monthLabel());

        shadowOf(this.main).getOptionsMenu().performIdentifierAction(R.id.today, 0);
        settle();
        assertEquals(dayRows(events, today), rows(list));
        assertEquals(monthOf(today), monthLabel());
    }
}
