/*
 * Follows a trainer who logs a workout for a client on a chosen day that is not today. The flow
 * goes from the dashboard through the client picker and the workout type screen to the saved
 * workout. The saved workout and the notifications are then read back from the test server.
 */
package com.jallafen.android.common.fragments.workouts;

import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClientSelectorTest extends WorkoutsTestCase {
    /**
     * A trainer picks a day on the dashboard, then the client (found by search), and logs a
     * workout for that client on that day.
     */
    @Test
    public void trainerLogsForClientOnChosenDay() {
        this.start("trainer@example.com", "trainer123");
        LocalDate today = LocalDate.now();
        // Never today: a Sunday (Joda 7) takes tomorrow and any other day takes yesterday, and
        // that day is tapped on the dashboard by its day-of-month text.
        LocalDate day = today.getDayOfWeek() == 7 ? today.plusDays(1) : today.minusDays(1);
        this.tap("" + day.getDayOfMonth());
        this.tap("Log a workout");
        this.content(ClientSelectorFragment.class);
        assertTrue(texts(this.screen()).containsAll(List.of("Cal Client", "Dana Client")));
        // The search "da" leaves the other client out.
        this.search("da");
        assertFalse(texts(this.screen()).contains("Cal Client"));

        this.tap("Dana Client");
        this.content(LogWorkoutTypesFragment.class);
        List<String> shown = texts(this.screen());
        // The chosen client's name heads the screen, and no favorite workout is offered.
        assertTrue(shown.contains("Dana Client") && shown.contains("Custom Workout") && !shown.contains("Favorite Workout"));
        // The date picker carries over the day tapped on the dashboard.
        assertEquals(day.getDayOfMonth(), ((DatePicker) this.screen().findViewById(R.id.datePicker)).getDayOfMonth());

        this.tap("Custom Workout");
        this.bottomBar();
        JSONObject saved = this.lastWorkout();
        assertEquals(3, saved.getLongValue("user_id"));
        // The workout date is stored as epoch seconds at that day's UTC midnight.
        assertEquals(day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000, saved.getLongValue("workout_date"));
        boolean told = false;
        for (JSONObject notification : this.server.records("notifications")) {
            // User 3 is the chosen client; the notification text starts with the trainer's name
            // followed by "logged".
            told |= notification.getLongValue("user_id") == 3 && notification.getString("text").startsWith("Tess Trainer logged");
        }
        assertTrue(told);
    }
}
