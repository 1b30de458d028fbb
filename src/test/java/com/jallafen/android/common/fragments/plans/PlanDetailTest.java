/*
 * Walks through one plan as a client: its overview, its weeks and days, the full description, one
 * workout with foldable blocks, and then logging and scheduling that workout. openWorkout signs in
 * and opens a day of Week 1, so the last two tests start from the same screen. Scheduling is
 * checked against the events the test server holds for user 2, with dates given as epoch seconds
 * at UTC midnight.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * P4, P5, P8: a plan, its full description, one of its workouts (blocks fold), logging it now and
 * scheduling it for later.
 */
public class PlanDetailTest extends WorkoutsTestCase {
    @Test
    public void planAndDescription() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("Strength Foundations");

        this.content(PlanFragment.class);
        List<String> shown = texts(this.screen());
        assertTrue(shown.toString(), shown.containsAll(List.of("Strength Foundations", "14 Days / 2 Days per week / Beginner",
                "Build strength", "Learn the main lifts", "Included Workouts", "Week 1", "Week 2")));
        assertFalse("no empty text over a shown plan", shown.contains("Plan Not Found"));
        this.tap("Week 2");
        // Expanding Week 2 lists each day label and its workout name as separate texts.
        assertTrue(texts(this.screen()).containsAll(List.of("Day 1: ", "Squat & Bench", "Day 2: ", "Pull & Run")));

        this.tap("Two weeks of the basic barbell lifts.");
        this.content(PlanDescriptionFragment.class);
        assertEquals("Strength Foundations", this.main.getActionBar().getTitle());
        // The sentence tapped on the plan screen is only the start of the description; the
        // description screen holds the rest of the paragraph.
        assertTrue(find(this.screen(), "Two weeks").getText().toString().contains("Each week has a squat and press day"));
    }

    @Test
    public void workoutBlocksFoldAndOpenExercises() {
        this.openWorkout("Day 1: ");
        this.content(PlanWorkoutFragment.class);
        List<String> shown = texts(this.screen());
        // A down-pointing triangle marks a block that is open.
        assertTrue(shown.toString(), shown.containsAll(List.of("Warm up for five minutes first.", "Back Squat", "Overhead Press",
                "\u25BE Superset", "Push-Up", "Plank")));

        // The tap must hit the block's header button. Afterwards the triangle points right, Plank
        // is hidden and Back Squat stays, so Back Squat sits outside the superset.
        this.tap("\u25BE Superset", R.id.itemButtonView);
        shown = texts(this.screen());
        assertTrue(shown.toString(), shown.contains("\u25B8 Superset") && shown.contains("Back Squat") && !shown.contains("Plank"));
        this.tap("\u25B8 Superset", R.id.itemButtonView);
        assertTrue(texts(this.screen()).contains("Plank"));

        this.tap("Overhead Press");
        this.content(ExerciseFragment.class);
        assertEquals("Overhead Press", this.main.getActionBar().getTitle());
    }

    @Test
    public void logNowAndScheduleForLater() {
        this.openWorkout("Day 2: ");
        this.menu(R.id.log);
        this.content(LogWorkoutFragment.class);
        assertTrue(texts(this.screen()).containsAll(List.of("Bent-Over Row", "Walking Lunge")));
        // Leaving the logger brings up a dialog, and its negative button returns to the plan
        // workout.
        this.back();
        this.dialog(DialogInterface.BUTTON_NEGATIVE);
        this.content(PlanWorkoutFragment.class);

        // Three days ahead, so the workout is scheduled for a future day.
        LocalDate day = LocalDate.now().plusDays(3);
        // Adding opens a date picker. Android months run from 0 to 11 while Joda months run from 1
        // to 12, hence the minus one.
        this.menu(R.id.add);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(day.getYear(), day.getMonthOfYear() - 1,
                day.getDayOfMonth());
        this.dialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("This workout has been added to your schedule."), texts(dialogView()));
        this.content(DashboardParentFragment.class);
        // The server stores a day as epoch seconds at UTC midnight; for example, 2000-01-15
        // becomes 947894400.
        long date = day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000;
        boolean scheduled = false;
        for (JSONObject event : this.server.events(2)) {
            // Any matching event sets the flag; the expected event refers to plan workout 102 with
            // the logger affinity.
            scheduled |= event.getLongValue("object_id") == 102 && event.getLongValue("date") == date && event.getString("affinity").equals("logger");
        }
        // The event list is used as the failure message, so a miss shows what was stored.
        assertTrue(this.server.events(2).toString(), scheduled);
    }

    private void openWorkout(final String day) {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("Strength Foundations");
        this.tap("Week 1");
        this.tap(day);
    }
}
