/*
 * Tests repeating a favorite workout. An exercise is first logged in a custom workout so that it
 * has a newer history. The favorite is then opened and logged, and the copy is compared with the
 * stored original on the test server.
 */
package com.jallafen.android.common.fragments.workouts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.log.LogExcerciseSetTileRepsView;
import com.jallafen.android.common.views.log.LogExcerciseSetTileWeightView;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FavoriteWorkoutsTest extends WorkoutsTestCase {
    /**
     * A favorite workout is logged again as a new workout of today; its exercises suggest
     * what was logged last (here a squat logged just before), not an older run.
     */
    @Test
    public void repeatFavoriteWorkout() {
        // Logging 5 reps at 135 here creates the newer Back Squat history that the favorite's
        // suggestion must show.
        this.openNewExercise("Legs", "Back Squat");
        View set1 = row(this.screen(), "Set 1");
        this.type(child(child(set1, LogExcerciseSetTileRepsView.class), DSEditText.class), "5");
        this.type(child(child(set1, LogExcerciseSetTileWeightView.class), DSEditText.class), "135");
        this.back();
        this.bottomBar();

        // The second part starts from the main screen again, with the squat already logged.
        this.startMain();
        this.bottomBar();
        this.tap("Favorite Workout");
        this.content(FavoriteWorkoutsFragment.class);
        this.tap("Squat & Press");
        this.content(LogWorkoutFragment.class);
        this.tap("Back Squat");
        assertTrue(texts(this.screen()).toString(), texts(this.screen()).contains("1 set: 5 x 135 lbs"));
        this.back();

        this.bottomBar();
        JSONObject saved = this.lastWorkout();
        assertEquals("Squat & Press", saved.getString("name"));
        assertFalse(saved.getBooleanValue("favorite"));
        // 3 * 86400 is three days in seconds, so the copy is dated exactly three days after
        // workout 1, the stored favorite.
        assertEquals(this.server.workout(1).getLongValue("workout_date") + 3 * 86400, saved.getLongValue("workout_date"));
        JSONArray exercises = saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        assertEquals(2, exercises.size());
        // The third set of the first exercise carries a weight of 100. The original workout 1
        // stays a favorite, while the copy does not.
        assertEquals(100.0, exercises.getJSONObject(0).getJSONArray("workout_exercise_sets").getJSONObject(2).getDoubleValue("weight"), 0.001);
        assertTrue(this.server.workout(1).getBooleanValue("favorite"));
    }
}
