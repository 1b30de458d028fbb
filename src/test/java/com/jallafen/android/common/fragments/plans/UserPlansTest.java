/*
 * Checks the current-plans list and one plan's workouts from two entry points: a client's own
 * profile and a trainer's logger for a client. The trainer's view is compact, without the header,
 * and puts the client's name at the top of each screen. A user without a current plan is sent to
 * the plans home instead.
 */
package com.jallafen.android.common.fragments.plans;

import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * P10, P9: a user's current plans (from the profile, or the trainer's logger for a client) and the
 * workouts of one, shown for that user.
 */
public class UserPlansTest extends WorkoutsTestCase {
    @Test
    public void myPlansFromProfile() {
        this.start("client@example.com", "client123");
        this.drawer("Profile");
        this.tap("Workout Plan");
        this.content(UserPlansFragment.class);
        assertTrue(texts(this.screen()).containsAll(List.of("Current Workout Plans", "Strength Foundations")));

        this.tap("Strength Foundations");
        this.content(PlanWorkoutsFragment.class);
        assertEquals("Strength Foundations", this.main.getActionBar().getTitle());
        // Only the week headers show until one of them is expanded.
        assertEquals(List.of("Week 1", "Week 2"), texts(this.screen()));
        this.tap("Week 1");
        this.tap("Day 2: ");
        this.content(PlanWorkoutFragment.class);
        List<String> shown = texts(this.screen());
        // The exercise's alternates appear as a text of their own.
        assertTrue(shown.toString(), shown.containsAll(List.of("Bent-Over Row", "Alternates: Harder", "Walking Lunge")));
    }

    @Test
    public void profileWithoutPlansOffersPlans() {
        this.start("dana@example.com", "dana123");
        this.drawer("Profile");
        this.tap("Workout Plan");
        this.content(PlansHomeFragment.class);
    }

    @Test
    public void trainerSeesClientsPlan() {
        this.start("trainer@example.com", "trainer123");
        this.bottomBar();
        this.tap("Cal Client");
        this.tap("A Workout from Current Plan(s)");
        this.content(UserPlansFragment.class);
        List<String> shown = texts(this.screen());
        assertTrue(shown.contains("Strength Foundations"));
        assertFalse("compact: no header", shown.contains("Current Workout Plans"));

        this.tap("Strength Foundations");
        this.content(PlanWorkoutsFragment.class);
        // In the trainer's view the client's name sits above the weeks.
        assertEquals(List.of("Cal Client", "Week 1", "Week 2"), texts(this.screen()));
        this.tap("Week 2");
        this.tap("Day 1: ");
        this.content(PlanWorkoutFragment.class);
        shown = texts(this.screen());
        // Each prescribed set is spelled out with its reps and its weight in pounds.
        assertTrue(shown.toString(), shown.containsAll(List.of("Cal Client", "Back Squat", "4 sets: 6 x 105 lbs, 6 x 105 lbs, 6 x 105 lbs, 6 x 105 lbs")));
    }
}
