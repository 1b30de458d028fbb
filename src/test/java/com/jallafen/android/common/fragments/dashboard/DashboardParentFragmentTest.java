/*
 * Covers what tapping dashboard events does. tapEvent descends from a root to the cell whose texts
 * are exactly the event's text and clicks its accessory button. Depending on the event, that opens
 * an action dialog or the event's screen. The client test moves and deletes scheduled workouts
 * through the dialog and checks the server's dates. The trainer tests open a client's scheduled
 * workout in the logging form, a logged workout and a web check-in, and check that an unsaved form
 * is offered again at the next start until it is declined.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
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
public class DashboardParentFragmentTest extends AppTestCase {
    /**
     * Taps the accessory of the event cell under the root that shows the text.
     */
    static void tapEvent(View root, String text) {
        // A view counts as the cell when it has an accessory button and its texts are exactly the
        // one event text. Otherwise the walk goes into the first child whose texts contain the
        // text.
        if (root.findViewById(R.id.accessoryButtonView) != null && texts(root).equals(List.of(text))) {
            root.findViewById(R.id.accessoryButtonView).performClick();
            return;
        }
        // Only the first matching child is followed. If that branch holds no exact cell, the walk
        // throws instead of trying siblings.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (texts(((ViewGroup) root).getChildAt(i)).contains(text)) {
                tapEvent(((ViewGroup) root).getChildAt(i), text);
                return;
            }
        }
        throw new AssertionError("no event " + text + " in " + texts(root));
    }

    /**
     * Returns the event's date in epoch seconds, or -1 when user 2 has no event with that text; a
     * deletion is detected by that -1.
     */
    private long dateOf(String text) {
        for (JSONObject event : server.events(2)) {
            if (text.equals(event.getString("text"))) {
                return event.getLongValue("date");
            }
        }
        return -1;
    }

    @Test
    public void movesAndDeletesScheduledWorkouts() {
        start("client@example.com", "client123");
        ListView list = this.main.findViewById(R.id.dayListView);
        LocalDate today = LocalDate.now();
        LocalDate later = today.plusDays(3);

        tapEvent(list, "Pull & Hinge");
        settle();
        tap(dialogView(), "Move");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        dialog(DialogInterface.BUTTON_POSITIVE);
        // The moved event's date becomes the new day times 86400 seconds.
        assertEquals(later.toEpochDay() * 86400, dateOf("Pull & Hinge"));
        // Today's rows, rebuilt from the server, must match the list, which no longer shows the
        // moved event.
        assertEquals(dayRows(server.events(2), today), rows(list));

        // The delete happens two days ahead, so the strip is moved there before the event is
        // tapped.
        DashDayFragmentTest.tapStripDay(this.main, today.plusDays(2));
        settle();
        tapEvent(list, "Squat & Bench");
        settle();
        tap(dialogView(), "Delete");
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, dateOf("Squat & Bench"));
        assertEquals(dayRows(server.events(2), today.plusDays(2)), rows(list));
    }

    @Test
    public void opensTheEventsOfClientsAndLoggedWorkouts() {
        start("trainer@example.com", "trainer123");
        LocalDate today = LocalDate.now();
        tapEvent(screen(), "Pull & Hinge");
        settle();
        // For a trainer, the scheduled event opens the logging form filled with the client and the
        // exercises.
        content(LogWorkoutFragment.class);
        assertTrue(texts(screen()).containsAll(List.of("Cal Client", "Bent-Over Row", "Walking Lunge")));
        back();
        // Leaving the form raises a dialog, which is answered here with the negative button.
        dialog(DialogInterface.BUTTON_NEGATIVE);

        DashDayFragmentTest.tapStripDay(this.main, today.minusDays(1));
        settle();
        tapEvent(screen(), "Morning Run");
        settle();
        content(UserWorkoutFragment.class);
        assertTrue(texts(screen()).containsAll(List.of("Cal Client", "Running")));
        back();

        DashDayFragmentTest.tapStripDay(this.main, today.plusDays(1));
        settle();
        tapEvent(screen(), "Weekly check-in");
        settle();
        content(WebFragment.class);
        assertEquals("Weekly check-in", this.main.getActionBar().getTitle());
        WebView page = screen().findViewById(R.id.webView);
        for (JSONObject event : server.events(2)) {
            if ("Weekly check-in".equals(event.getString("text"))) {
                // The web page must load exactly the url stored in the event's data.
                assertEquals(event.getJSONObject("data").getString("url"), shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void resumesAnUnsavedWorkoutAtStart() {
        start("trainer@example.com", "trainer123");
        tapEvent(screen(), "Pull & Hinge");
        settle();

        // startMain launches the activity again, and the form left open is restored straight into
        // LogWorkoutFragment.
        startMain();
        content(LogWorkoutFragment.class);
        assertTrue(texts(screen()).containsAll(List.of("Cal Client", "Bent-Over Row")));
        back();
        // With the positive answer on leaving, the next start brings up the saved-workout prompt.
        dialog(DialogInterface.BUTTON_POSITIVE);

        startMain();
        content(DashboardParentFragment.class);
        assertTrue(texts(dialogView()).contains(this.main.getString(R.string.saved_workout_message)));
        // Declining discards the saved form, so loadSavedUserWorkoutForm returns null and the
        // dashboard stays.
        dialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(LogWorkoutDataSource.loadSavedUserWorkoutForm());
        content(DashboardParentFragment.class);
    }
}
