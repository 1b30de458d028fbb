/*
 * Switches the dashboard to navigation item 2, the list, and reads day sections by their place
 * among the endless list's visible children. Each expected section is dayRows for the day with a
 * header of the form "name - MM/dd/yy" added last. After an event is moved to tomorrow, the list
 * must reload so that today's section loses it and tomorrow's section, headed by its weekday name,
 * gains it.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.lorretor.android.endlessviews.EndlessStickyListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.dayRows;
import static com.jallafen.android.common.fragments.dashboard.DashboardParentFragmentTest.tapEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dashboard's List tab: days under sticky headers, loaded as the list scrolls and after a change.
 */
public class ListDashboardFragmentTest extends AppTestCase {
    private EndlessStickyListView list() {
        return this.main.findViewById(R.id.endlessListView);
    }

    private void scrollBy(int days) {
        // setSelection moves the first visible position by the given count, treating each list
        // item as one day.
        list().setSelection(list().getFirstVisiblePosition() + days);
        settle();
    }

    /**
     * The rows of the day the list shows at this place from its top, and its header.
     */
    private List<String> day(int place) {
        // The wrapped list's children are the sections on screen, so place 0 is the topmost.
        return texts(list().getWrappedList().getChildAt(place));
    }

    private List<String> expected(String name, LocalDate day) {
        List<String> rows = dayRows(server.events(2), day);
        rows.add(name + " - " + day.format(DateTimeFormatter.ofPattern("MM/dd/yy")));
        return rows;
    }

    @Test
    public void listsDaysAndReloadsAfterAMove() {
        start("client@example.com", "client123");
        this.main.getActionBar().setSelectedNavigationItem(2);
        settle();
        LocalDate today = LocalDate.now();
        LocalDate tomorrow = today.plusDays(1);
        assertEquals(expected("Today", today), day(0));
        scrollBy(-1);
        // The Yesterday label is matched with a trailing space.
        assertEquals(expected("Yesterday ", today.minusDays(1)), day(0));
        // Scrolling back puts today on top again before the move.
        scrollBy(1);

        tapEvent(list(), "Pull & Hinge");
        settle();
        tap(dialogView(), "Move");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(expected("Today", today), day(0));
        assertTrue(day(1).contains("Pull & Hinge"));
        // Tomorrow's header is expected to use the US weekday name, not a relative word.
        assertEquals(expected(tomorrow.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US), tomorrow), day(1));
    }
}
