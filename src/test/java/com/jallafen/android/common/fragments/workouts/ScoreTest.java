/*
 * Tests scoring a scheduled timed workout for a metric user: rounds, reps, the scaled switch, a
 * star, and a weight logged in kilograms. The stored workout is then compared with the draft's
 * totals.
 */
package com.jallafen.android.common.fragments.workouts;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.log.LogExcerciseSetTileWeightView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScoreTest extends WorkoutsTestCase {
    /**
     * A metric user scores a scheduled AMRAP (rounds, reps, scaled), stars it, logs a
     * weight in kilograms, and the server gets the score, the star and the weight in pounds.
     */
    @Test
    public void scoreStarAndMetricWeight() {
        this.start("dana@example.com", "dana123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Engine Builder");
        assertTrue(texts(this.screen()).contains("Time limit: 10:00"));
        // Field one takes the rounds (5) and field two the reps (12); the switcher then makes rx
        // false.
        this.type((DSEditText) this.screen().findViewById(R.id.scoreOneFieldView), "5");
        this.type((DSEditText) this.screen().findViewById(R.id.scoreTwoFieldView), "12");
        this.screen().findViewById(R.id.switcher).performClick();
        // The star menu item makes the workout a favorite, which is sent with the log.
        this.menu(R.id.star);

        this.tap("Walking Lunge");
        View weight = child(row(this.screen(), "Set 1"), LogExcerciseSetTileWeightView.class);
        this.type(child(weight, DSEditText.class), "10");
        assertEquals("kg", child(weight, DSEditText.class).getLabel().getText().toString());
        this.back();
        assertTrue(texts(this.screen()).contains("1 set: 10 x 10 kg"));
        // The draft is read before logging, since after logging the cache holds no draft, as
        // RecentWorkoutsTest checks.
        UserWorkoutFormObject form = draft();

        this.bottomBar();
        JSONObject saved = this.lastWorkout();
        assertEquals(5, saved.getDoubleValue("score_value"), 0.001);
        assertEquals(12, saved.getDoubleValue("score_value_two"), 0.001);
        assertFalse(saved.getBooleanValue("rx"));
        assertTrue(saved.getBooleanValue("favorite"));
        JSONObject lunge = saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(1);
        // 10 kg × 2.2046 lb/kg = 22.046 lb, for the first set of the lunge, the block's second
        // exercise.
        assertEquals(22.046, lunge.getJSONArray("workout_exercise_sets").getJSONObject(0).getDoubleValue("weight"), 0.001);
        // total_weight must match the total the draft works out in calculateTotals.
        assertEquals(form.getWeight(), saved.getDoubleValue("total_weight"), 0.001);
        // After logging, the workout screen shows the rounds score.
        assertTrue(texts(this.screen()).toString(), texts(this.screen()).toString().contains("Rounds: 5"));
    }
}
