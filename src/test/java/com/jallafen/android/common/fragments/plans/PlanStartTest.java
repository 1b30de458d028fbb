/*
 * Starts and stops plans through the app under several accounts and checks both the screens and
 * the records the test server keeps. After each step the tests read the server's user plan
 * records, calendar events and user fields. These confirm the chosen weekdays, the plans left
 * active, where the first workout lands and any rep max sent. onlyDay sets the day checkboxes and
 * scheduled looks up a workout event. Both rely on Joda's weekday numbering, where 1 is Monday and
 * 7 is Sunday.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;
import com.jallafen.android.common.utils.UnitsWrapper;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * P6, P7: starting a plan (days, rep maxes, plans to keep, a workout due today) and stopping one;
 * premium plans only for premium members.
 */
public class PlanStartTest extends WorkoutsTestCase {
    /**
     * Checkbox labels, in the same Monday-first order as DAY_NAMES.
     */
    private static final List<String> DAYS = List.of("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    /**
     * Day names as the server stores them; the index is the Joda weekday minus one, so Wednesday
     * (3) maps to index 2.
     */
    private static final String[] DAY_NAMES = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    @Test
    public void startKeepingCurrentPlanWithWorkoutToday() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("Conditioning Express");
        this.menu(R.id.start);
        this.content(PlanStartFragment.class);
        // The current plan is offered together with its days, so it can be kept next to the new
        // one.
        assertTrue(texts(this.screen()).containsAll(List.of("Week 1, Day 1: Engine Builder", "Strength Foundations - M, Th", "Start Plan")));

        int today = LocalDate.now().getDayOfWeek();
        // Only today is ticked, so the new plan's first workout falls on today and the start
        // dialog offers to begin it.
        this.onlyDay(today);
        // Clicking the entry marks the current plan to be kept.
        find(this.screen(), "Strength Foundations - M, Th").performClick();
        this.tap("Start Plan");

        assertEquals(List.of("Plan started.", "You have a scheduled workout. Would you like to start this workout now?", "Later", "Do it now"),
                texts(dialogView()));
        List<Long> activePlans = new ArrayList<>();
        for (JSONObject userPlan : this.server.records("user_plans")) {
            if (userPlan.getBooleanValue("active")) {
                activePlans.add(userPlan.getLong("workout_plan_id"));
                // Plan 2 is the one just started and takes today's day; plan 1 keeps Monday and
                // Thursday, which matches its "M, Th" label.
                assertEquals("the days chosen", userPlan.getLong("workout_plan_id") == 2 ? List.of(DAY_NAMES[today - 1]) : List.of("monday", "thursday"),
                        userPlan.getJSONArray("workout_days"));
            }
        }
        // The order follows the server's records, with the kept plan stored first.
        assertEquals("the kept plan and the new one", List.of(1L, 2L), activePlans);
        // Plan workout 201 is placed on today's date for user 2.
        assertTrue(this.scheduled(2, 201, LocalDate.now()));

        // "Do it now" opens the logger with that workout's exercises.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        this.content(LogWorkoutFragment.class);
        assertTrue(texts(this.screen()).containsAll(List.of("Push-Up", "Walking Lunge", "Plank")));
    }

    @Test
    public void stopThenStartAgainWithRepMax() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("Strength Foundations");
        // The plan being followed already has workout 102 on today's date before it is stopped.
        assertTrue(this.scheduled(2, 102, LocalDate.now()));

        this.menu(R.id.stop);
        assertTrue(texts(dialogView()).contains("Are you sure you want to stop following this Plan?"));
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Workout Plan was successfully stopped", ShadowToast.getTextOfLatestToast());
        // Record 0 is the plan that was just stopped.
        assertFalse(this.server.records("user_plans").get(0).getBooleanValue("active"));
        assertFalse("its days from today leave the calendar", this.scheduled(2, 102, LocalDate.now()));

        this.menu(R.id.start);
        this.content(PlanStartFragment.class);
        List<String> shown = texts(this.screen());
        // With no current plan, the start screen asks for a Back Squat 5-rep max in pounds.
        assertTrue(shown.toString(), shown.containsAll(List.of("Back Squat", "5RM", "lbs")));
        assertFalse("no current plan to warn about", shown.contains("Strength Foundations - M, Th"));
        int tomorrow = LocalDate.now().plusDays(1).getDayOfWeek();
        // Tomorrow is chosen, so the first workout should land on the next day.
        this.onlyDay(tomorrow);
        this.tap("Start Plan");
        // The empty rep max is refused before any plan is created, so the record count stays at 1.
        assertEquals("Please enter a weight for every rep max.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, this.server.records("user_plans").size());

        ((EditText) this.screen().findViewById(R.id.valueView)).setText("200");
        this.tap("Start Plan");
        assertEquals(List.of("Congratulations!", "Plan started.", "OK"), texts(dialogView()));
        // Starting again adds a second record instead of reactivating the first one.
        JSONObject started = this.server.records("user_plans").get(1);
        assertTrue(started.getBooleanValue("active") && started.getLongValue("workout_plan_id") == 1);
        assertEquals(List.of(DAY_NAMES[tomorrow - 1]), started.getJSONArray("workout_days"));
        assertTrue("first workout tomorrow", this.scheduled(2, 101, LocalDate.now().plusDays(1)));
        JSONObject repMax = this.server.user("client@example.com").getJSONArray("rep_maxes").getJSONObject(0);
        // The rep max is saved on the user as exercise 5, 5 reps and 200.
        assertEquals(List.of(5L, 5L, 200L), List.of(repMax.getLongValue("exercise_id"), repMax.getLongValue("reps"), repMax.getLongValue("weight")));

        this.dialog(DialogInterface.BUTTON_POSITIVE);
        this.content(DashboardParentFragment.class);
    }

    /** P6 for a metric user: the rep max typed in kg goes to the server in pounds. */
    @Test
    public void metricRepMax() {
        this.start("dana@example.com", "dana123");
        this.drawer("Workout Plans");
        this.tap("All Workout Plans");
        this.tap("Strength Foundations");
        this.menu(R.id.start);
        assertTrue(texts(this.screen()).containsAll(List.of("Back Squat", "5RM", "kg")));
        ((EditText) this.screen().findViewById(R.id.valueView)).setText("80");
        this.tap("Start Plan");
        assertTrue(texts(dialogView()).contains("Plan started."));
        JSONObject repMax = this.server.user("dana@example.com").getJSONArray("rep_maxes").getJSONObject(0);
        // The 80 typed in kg reaches the server multiplied by KG_TO_POUNDS and rounded to a whole
        // number.
        assertEquals(Math.round(80 * UnitsWrapper.KG_TO_POUNDS), repMax.getLongValue("weight"));
    }

    @Test
    public void premiumPlanNeedsPremium() {
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("All Workout Plans");
        this.tap("Elite Power Program");
        this.menu(R.id.start);
        // A member without premium gets a dialog and stays on the plan screen.
        assertTrue(texts(dialogView()).contains("This needs a premium account."));
        this.content(PlanFragment.class);

        this.server.setPremium("client@example.com", true);
        // After the server flag changes the session starts over, and the same path then reaches
        // the start screen.
        this.start("client@example.com", "client123");
        this.drawer("Workout Plans");
        this.tap("All Workout Plans");
        this.tap("Elite Power Program");
        this.menu(R.id.start);
        this.tap("Start Plan");
        assertTrue(texts(dialogView()).contains("Plan started."));
        // Index 1 is used because the user's existing plan holds the first record; the new record
        // is for plan 3.
        assertEquals(3, this.server.records("user_plans").get(1).getLongValue("workout_plan_id"));
    }

    /**
     * Checks only the given weekday (1 = Monday).
     */
    private void onlyDay(final int day) {
        // A click toggles a box, so only boxes whose state differs from the wanted one are
        // clicked; for day 3, every box except index 2 ends up unchecked.
        for (int i = 0; i < DAYS.size(); i++) {
            CheckBox box = (CheckBox) find(this.screen(), DAYS.get(i));
            if (box.isChecked() != (i == day - 1)) {
                box.performClick();
            }
        }
    }

    private boolean scheduled(final long userId, final long planWorkoutId, final LocalDate day) {
        // The local date is turned into epoch seconds at UTC midnight to match how events store
        // their day.
        long date = day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000;
        for (JSONObject event : this.server.events(userId)) {
            // Only workout events count, and object_id must be the plan workout's id.
            if (event.getLongValue("object_id") == planWorkoutId && event.getLongValue("date") == date && "workout".equals(event.getString("object_type"))) {
                return true;
            }
        }
        return false;
    }
}
