/*
 * Tests logging a plan workout from today's schedule. An exercise is swapped for an alternate, and
 * the workout is logged with its plan ids. The test server's calendar events are then checked. The
 * second test repeats the swap and recreates the exercise screen before going back.
 */
package com.jallafen.android.common.fragments.workouts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScheduledWorkoutsTest extends WorkoutsTestCase {
    /**
     * Today's scheduled plan workout is picked, one exercise is swapped for its
     * alternate, and the logged workout takes the scheduled one's place in the calendar.
     */
    @Test
    public void logScheduledWorkoutWithAlternate() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.content(ScheduledWorkoutsFragment.class);
        this.tap("Pull & Hinge");
        this.content(LogWorkoutFragment.class);
        // The plan's summary shows three sets of 10 at 65 lbs.
        assertTrue(texts(this.screen()).contains("3 sets: 10 x 65 lbs, 10 x 65 lbs, 10 x 65 lbs"));

        this.tap("Bent-Over Row");
        this.tap("View Alternate Exercises");
        // Use on the Pull-Up row swaps it in and opens its exercise screen, titled Pull-Up.
        this.tap("Pull-Up", R.id.useButtonView);
        this.content(LogExerciseFragment.class);
        assertEquals("Pull-Up", texts(this.screen()).get(0));
        this.back();
        List<String> shown = texts(this.screen());
        assertTrue(shown.contains("Pull-Up") && !shown.contains("Bent-Over Row"));

        this.bottomBar();
        JSONObject saved = this.lastWorkout();
        assertEquals("Pull & Hinge", saved.getString("name"));
        // plan_workout_id 102 and user_plan_id 1 tie the logged workout to its plan.
        assertEquals(102, saved.getLongValue("plan_workout_id"));
        assertEquals(1, saved.getLongValue("user_plan_id"));
        JSONArray exercises = saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        // Pull-Up (id 3) now sits where Bent-Over Row was, ahead of Walking Lunge (id 6).
        assertEquals(3, exercises.getJSONObject(0).getLongValue("exercise_id"));
        assertEquals(6, exercises.getJSONObject(1).getLongValue("exercise_id"));
        boolean scheduledLeft = false;
        boolean loggedShown = false;
        // The flags are OR-ed over every event from events(2). A logger event for plan workout 102
        // would mean the scheduled entry stayed, and a summary event for the new id means the
        // logged workout is shown.
        for (JSONObject event : this.server.events(2)) {
            scheduledLeft |= "logger".equals(event.getString("affinity")) && event.getLongValue("object_id") == 102;
            loggedShown |= "summary".equals(event.getString("affinity")) && event.getLongValue("object_id") == saved.getLongValue("id");
        }
        assertFalse(scheduledLeft);
        assertTrue(loggedShown);
    }

    /**
     * An exercise swapped in a scheduled workout is still in the logger after a rotation on its
     * exercise screen.
     */
    @Test
    public void swapKeptWhenRecreated() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Pull & Hinge");
        this.tap("Bent-Over Row");
        this.tap("View Alternate Exercises");
        this.tap("Pull-Up", R.id.useButtonView);
        // recreate rebuilds the activity while the exercise screen is on top, as a rotation does,
        // and the swap must survive it.
        this.recreate();
        this.back();
        this.content(LogWorkoutFragment.class);
        List<String> shown = texts(this.screen());
        assertTrue(shown.toString(), shown.contains("Pull-Up") && !shown.contains("Bent-Over Row"));
    }
}
