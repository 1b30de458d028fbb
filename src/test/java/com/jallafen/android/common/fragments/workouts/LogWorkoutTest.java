/*
 * End-to-end Robolectric tests of the workout logger. The first builds a custom workout: Add picks
 * Bench Press from the library's Chest list, sets are typed and stepped, and the workout time is
 * picked. Logging from the bottom bar then sends it, and the server's saved workout is compared
 * with the totals of the draft form read just before. The second starts the rest countdown, adds
 * an exercise, lets two seconds pass and checks the timer still runs with no notification. The
 * third opens the logger for a workout id the server lacks and checks that logging leaves the
 * logger in place.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.log.LogExcerciseSetTileRepsView;
import com.jallafen.android.common.views.log.LogExcerciseSetTileWeightView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogWorkoutTest extends WorkoutsTestCase {
    /**
     * A custom workout gets an exercise from the library, its sets are typed
     * and stepped in, the workout time is set, and Log sends it with the totals the logger shows.
     */
    @Test
    public void logCustomWorkoutSetBySet() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Custom Workout");
        this.content(LogWorkoutFragment.class);
        assertTrue(texts(this.screen()).contains("No exercises yet. Use Add to put exercises in this workout."));

        this.menu(R.id.add);
        this.tap("Chest");
        // The tap lands in the row's checkbox container, so it picks the exercise for the workout
        // rather than opening it.
        this.tap("Bench Press", R.id.checkboxContainerView);
        this.menu(R.id.done);
        // Tapping the added exercise opens its set logger.
        this.tap("Bench Press");

        this.content(LogExerciseFragment.class);
        View set1 = row(this.screen(), "Set 1");
        this.type(child(child(set1, LogExcerciseSetTileRepsView.class), DSEditText.class), "8");
        this.type(child(child(set1, LogExcerciseSetTileWeightView.class), DSEditText.class), "100");
        // The new set starts with set 1's values, 8 x 100; the plus button then steps its weight
        // by 5, to 105.
        this.tap("Add Set");
        View set2Weight = child(row(this.screen(), "Set 2"), LogExcerciseSetTileWeightView.class);
        set2Weight.findViewById(R.id.plusButtonView).performClick();
        this.settle();
        assertEquals("105", child(set2Weight, DSEditText.class).getInputText());

        this.back();
        this.content(LogWorkoutFragment.class);
        List<String> shown = texts(this.screen());
        // The summary's total weight is the volume: 8 x 100 + 8 x 105 = 800 + 840 = 1,640 lbs.
        assertTrue(shown.toString(), shown.contains("2 sets: 8 x 100 lbs, 8 x 105 lbs") && shown.contains("1,640 lbs"));
        // Picks 0 hours, 40 minutes, 0 seconds; it is sent as 40 x 60 = 2400 seconds.
        this.pickTime(this.screen().findViewById(R.id.workoutTimerView).findViewById(R.id.time_container), 0, 40, 0);
        assertTrue(texts(this.screen()).contains("40:00"));
        // The draft form is read before logging, since logging clears it; its totals are what the
        // saved workout must match.
        UserWorkoutFormObject form = draft();

        // The bottom bar logs the workout and then shows the logged workout's page.
        this.bottomBar();
        this.content(UserWorkoutFragment.class);
        assertTrue(texts(this.screen()).contains("Bench Press"));
        JSONObject saved = this.lastWorkout();
        assertEquals("Custom Workout", saved.getString("name"));
        assertEquals(2, saved.getLongValue("user_id"));
        assertEquals(2400, saved.getLongValue("total_workout_time"));
        assertEquals(form.getPoints(), saved.getLongValue("total_points"));
        assertEquals(form.getWeight(), saved.getDoubleValue("total_weight"), 0.001);
        assertEquals(form.getCalories(), saved.getLongValue("total_calories"));
        // The sets of the first exercise in the first block, in the order they were added.
        JSONArray sets = saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0).getJSONArray("workout_exercise_sets");
        assertEquals(2, sets.size());
        assertEquals(105.0, sets.getJSONObject(1).getDoubleValue("weight"), 0.001);
        assertNull("the draft is gone once logged", InProgressWorkoutFormCache.getSharedInstance().getData());
    }

    /**
     * The rest countdown is started and an exercise added: back in the logger it counts on, with no alert yet.
     */
    @Test
    public void restCountdownNoAlertOnReturn() {
        // Alarms fire on their own as the looper clock advances, so an alarm due within the two
        // seconds would raise its alert.
        ShadowAlarmManager.setAutoSchedule(true);
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Custom Workout");
        // Starts the rest countdown before leaving the logger.
        this.screen().findViewById(R.id.restTimerView).findViewById(R.id.stop_start).performClick();
        this.menu(R.id.add);
        this.tap("Chest");
        this.tap("Bench Press", R.id.checkboxContainerView);
        this.menu(R.id.done);
        this.content(LogWorkoutFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The button reads Stop while the countdown runs.
        assertTrue(texts(this.screen().findViewById(R.id.restTimerView)).contains("Stop"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no rest alert yet: " + shadowOf(notifications).getAllNotifications(), shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * The logger of a workout that the server no longer has: Log, with no form loaded, leaves the logger open.
     */
    @Test
    public void logBeforeAFormLoadsStaysPut() {
        this.start("client@example.com", "client123");
        Bundle args = new Bundle();
        // The server holds no workout with this id, so no form loads.
        args.putLong("userWorkoutId", 9999);
        ((AppFragment) this.content()).replaceFragment(LogWorkoutFragment.class, args, true, "log");
        this.settle();
        this.bottomBar();
        // Logging without a form leaves the logger as the shown content.
        this.content(LogWorkoutFragment.class);
    }
}
