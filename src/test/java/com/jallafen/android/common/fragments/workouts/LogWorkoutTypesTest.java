/*
 * Tests the dashboard's chooser of workout kinds: its rows, the link to the user's plans, and the
 * date picker that sets the day a new workout is dated.
 */
package com.jallafen.android.common.fragments.workouts;

import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogWorkoutTypesTest extends WorkoutsTestCase {
    /**
     * The dashboard's Log button offers the kinds of workout for a day; the current plans row
     * leads to the plans; another day has nothing scheduled, and a workout logged from there is
     * dated that day.
     */
    @Test
    public void chooseDateAndKind() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.content(LogWorkoutTypesFragment.class);
        assertTrue(texts(this.screen()).containsAll(List.of("Scheduled Workout", "Select a scheduled workout", "Custom Workout",
                "A Workout from Current Plan(s)", "Favorite Workout", "Recent Workout")));

        this.tap("A Workout from Current Plan(s)");
        this.content(UserPlansFragment.class);
        assertTrue(texts(this.screen()).contains("Strength Foundations"));
        this.back();

        // DatePicker months start at 0 while Joda's run from 1 to 12, hence getMonthOfYear() - 1
        // in the call below.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePicker) this.screen().findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1,
                tomorrow.getDayOfMonth());
        this.settle();
        assertTrue(texts(this.screen()).contains("There are no scheduled workouts"));

        this.tap("Custom Workout");
        this.content(LogWorkoutFragment.class);
        this.bottomBar();
        JSONObject saved = this.lastWorkout();
        assertEquals("Custom Workout", saved.getString("name"));
        // workout_date is in seconds: tomorrow's UTC midnight in milliseconds, divided by 1000.
        assertEquals(tomorrow.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000, saved.getLongValue("workout_date"));
    }
}
