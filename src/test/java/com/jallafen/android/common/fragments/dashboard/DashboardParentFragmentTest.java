package com.jallafen.android.common.fragments.dashboard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.dayRows;
import static com.jallafen.android.common.fragments.dashboard.DashDayFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the dashboard does with its events: open them, move and delete them, and resume an unsaved
 * workout at start.
 */
public class DashboardParentFragmentTest extends AppTestCase
{
    static AbsListView listIn(View view)
    {
        if (view instanceof AbsListView)
        {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            AbsListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
            {
                return list;
            }
        }
        return null;
    }

    /**
     * Taps the accessory of the day list's row that shows the text.
     */
    static void tapEvent(ListView list, String text)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text))
            {
                row.findViewById(R.id.accessoryButtonView).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void pickFromSheet(String label)
    {
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView items = listIn(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            View item = items.getAdapter().getView(i, null, items);
            if (texts(item).contains(label))
            {
                items.performItemClick(item, i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no sheet item " + label);
    }

    private static Fragment screen(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    private void answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private long dateOf(String text)
    {
        for (JSONObject event : server.events(2))
        {
            if (text.equals(event.getString("text")))
            {
                return event.getLongValue("date");
            }
        }
        return -1;
    }

    @Test
    public void movesAndDeletesScheduledWorkouts()
    {
        signIn("client@example.com", "client123");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.dayListView);
        LocalDate today = LocalDate.now();
        LocalDate later = today.plusDays(3);

        tapEvent(list, "Pull & Hinge");
        settle();
        pickFromSheet("Move");
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(later.toEpochDay() * 86400, dateOf("Pull & Hinge"));
        assertEquals(dayRows(server.events(2), today), rows(list));

        DashDayFragmentTest.tapStripDay(main, today.plusDays(2));
        settle();
        tapEvent(list, "Squat & Bench");
        settle();
        pickFromSheet("Delete");
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, dateOf("Squat & Bench"));
        assertEquals(dayRows(server.events(2), today.plusDays(2)), rows(list));
    }

    @Test
    public void opensTheEventsOfClientsAndLoggedWorkouts()
    {
        signIn("trainer@example.com", "trainer123");
        MainActivity main = startMain();
        LocalDate today = LocalDate.now();
        tapEvent(main.findViewById(R.id.dayListView), "Pull & Hinge");
        settle();
        assertTrue(screen(main) instanceof LogWorkoutFragment);
        List<String> shown = texts(screen(main).getView());
        assertTrue(shown.containsAll(List.of("Cal Client", "Bent-Over Row", "Walking Lunge")));
        main.onBackPressed();
        settle();
        answer(DialogInterface.BUTTON_NEGATIVE);

        DashDayFragmentTest.tapStripDay(main, today.minusDays(1));
        settle();
        tapEvent(main.findViewById(R.id.dayListView), "Morning Run");
        settle();
        assertTrue(screen(main) instanceof UserWorkoutFragment);
        assertTrue(texts(screen(main).getView()).containsAll(List.of("Cal Client", "Running")));
        main.onBackPressed();
        settle();

        DashDayFragmentTest.tapStripDay(main, today.plusDays(1));
        settle();
        tapEvent(main.findViewById(R.id.dayListView), "Weekly check-in");
        settle();
        assertTrue(screen(main) instanceof WebFragment);
        assertEquals("Weekly check-in", main.getActionBar().getTitle());
        WebView page = screen(main).getView().findViewById(R.id.webView);
        for (JSONObject event : server.events(2))
        {
            if ("Weekly check-in".equals(event.getString("text")))
            {
                assertEquals(event.getJSONObject("data").getString("url"), shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void resumesAnUnsavedWorkoutAtStart()
    {
        signIn("trainer@example.com", "trainer123");
        MainActivity main = startMain();
        tapEvent(main.findViewById(R.id.dayListView), "Pull & Hinge");
        settle();

        main = startMain();
        assertTrue(screen(main) instanceof LogWorkoutFragment);
        assertTrue(texts(screen(main).getView()).containsAll(List.of("Cal Client", "Bent-Over Row")));
        main.onBackPressed();
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);

        main = startMain();
        assertTrue(screen(main) instanceof DashboardParentFragment);
        List<String> question = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(question.contains(main.getString(R.string.saved_workout_message)));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(LogWorkoutDataSource.loadSavedUserWorkoutForm());
        assertTrue(screen(main) instanceof DashboardParentFragment);
    }
}
