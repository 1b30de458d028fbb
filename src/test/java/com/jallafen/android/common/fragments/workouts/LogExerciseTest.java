/*
 * Tests the single-exercise logger: suggestions from an earlier run, added and deleted sets, unit
 * switching, edit mode, and the set and rest timers. Each test opens a new exercise through
 * openNewExercise and works on its set rows, found by their "Set n" labels. It then either logs
 * the workout and checks the stored sets, or checks notifications and dialogs.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.log.LogExcerciseSetTileDistanceView;
import com.jallafen.android.common.views.log.LogExcerciseSetTileTimeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogExerciseTest extends WorkoutsTestCase {
    /**
     * The suggestion from the last run is taken for all sets, a set is added and changed
     * (time picker, distance unit, typed distance), and in edit mode a field is added to every set
     * and the first set deleted.
     */
    @Test
    public void suggestionsAddedSetAndEditMode() {
        this.openNewExercise("Legs", "Running");
        this.tap("Suggested:");
        this.tap("Use all");
        // Tapping "Use all" opens a dialog whose positive button applies the suggestion to the
        // sets.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        View set1 = row(this.screen(), "Set 1");
        assertEquals("25", ((DSEditText) set1.findViewById(R.id.minutesFieldView)).getInputText());
        assertEquals("3", ((DSEditText) set1.findViewById(R.id.distanceFieldView)).getInputText());

        this.tap("Add Set");
        View set2 = row(this.screen(), "Set 2");
        // 0 h 12 min 30 s is 12 × 60 + 30 = 750 seconds, the time checked after logging.
        this.pickTime(child(set2, LogExcerciseSetTileTimeView.class).findViewById(R.id.editButtonView), 0, 12, 30);
        set2.findViewById(R.id.unitButtonView).performClick();
        this.settle();
        DSEditText distance = child(child(set2, LogExcerciseSetTileDistanceView.class), DSEditText.class);
        // 5280 yd matches set 1's 3 miles at 1760 yards a mile. So the added set starts from that
        // distance, and the unit button converts it.
        assertEquals("5280 yd", distance.getInputText() + " " + ((android.widget.Button) set2.findViewById(R.id.unitButtonView)).getText());
        this.type(distance, "1000");

        this.menu(R.id.edit);
        this.tap("Add Reps");
        // The delete button is revealed first and then pressed. Deleting set 1 renumbers the old
        // set 2 as Set 1, which is why only Set 1 remains, with 12 minutes.
        set1.findViewById(R.id.deleteRevealView).performClick();
        set1.findViewById(R.id.deleteView).performClick();
        this.settle();
        this.menu(R.id.done);
        List<String> shown = texts(this.screen());
        assertFalse(shown.contains("Set 2"));
        assertEquals("12", ((DSEditText) row(this.screen(), "Set 1").findViewById(R.id.minutesFieldView)).getInputText());

        this.back();
        this.bottomBar();
        JSONObject exercise = this.lastWorkout().getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0);
        // "Add Reps" in edit mode adds reps to the fields, next to time and distance.
        assertTrue(exercise.getJSONArray("fields").containsAll(List.of("time", "distance", "reps")));
        JSONArray sets = exercise.getJSONArray("workout_exercise_sets");
        assertEquals(1, sets.size());
        // The stored distance is 3000 for 1000 typed yards, three times the typed value, while
        // distance_measurement keeps the unit that was shown.
        assertEquals(750, sets.getJSONObject(0).getDoubleValue("time"), 0.001);
        assertEquals(3000, sets.getJSONObject(0).getDoubleValue("distance"), 0.001);
        assertEquals("yards", sets.getJSONObject(0).getString("distance_measurement"));
    }

    /**
     * With set 1 taken from its suggestion, "Use all" stays enabled and adds the two missing sets.
     */
    @Test
    public void useAllAddsMissingSets() {
        this.openNewExercise("Legs", "Back Squat");
        this.tap("Suggested:");
        this.tap("Set 1");
        // "Use all" stays enabled even though set 1 already took its suggestion, and applying it
        // adds sets 2 and 3.
        assertTrue("Use all enabled", row(this.screen(), "Use all").findViewById(R.id.itemButtonView).isEnabled());
        this.tap("Use all");
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(this.screen()).contains("Set 3"));
    }

    /**
     * Timers: a stopped set stopwatch raises no alert later; the set's rest countdown ends with
     * the "rest finished" dialog.
     */
    @Test
    public void setTimers() throws InterruptedException {
        // With auto-scheduling, alarms set by the timers fire as the looper clock advances.
        ShadowAlarmManager.setAutoSchedule(true);
        this.openNewExercise("Core", "Plank");
        View set1 = row(this.screen(), "Set 1");
        View time = child(set1, LogExcerciseSetTileTimeView.class);
        this.pickTime(time.findViewById(R.id.editButtonView), 0, 0, 30);
        // The two clicks start and then stop the stopwatch, so the 40 s idle below runs past the
        // 30 s target with the stopwatch already stopped.
        time.findViewById(R.id.startButtonView).performClick();
        time.findViewById(R.id.startButtonView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertTrue("no alert after the stopwatch was stopped: " + posted, posted.isEmpty());

        View rest = set1.findViewById(R.id.restTimerView);
        // A 1 s countdown is set on the rest timer's time container and then started.
        this.pickTime(rest.findViewById(R.id.time_container), 0, 0, 1);
        rest.findViewById(R.id.stop_start).performClick();
        // Each pass sleeps 50 ms and advances the main looper by 400 ms until the dialog shows
        // "Rest Finished". The 40 passes cap the wait at 2 s of real time and 16 s of looper time.
        for (int i = 0; i < 40 && !texts(dialogView()).contains("Rest Finished"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(dialogView()).contains("Your rest time is over."));
    }
}
