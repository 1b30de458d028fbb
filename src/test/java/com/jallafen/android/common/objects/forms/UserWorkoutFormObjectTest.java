package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The totals and points of a workout form, as the logger shows them and as the server's record of
 * the logged workout carries them; a workout logged again through the form keeps its fields.
 */
public class UserWorkoutFormObjectTest extends AppTestCase {
    /**
     * A plan workout's form as the logger builds it from what the server sends.
     */
    private UserWorkoutFormObject planForm(final long planWorkoutId) {
        User user = this.signIn("client@example.com", "client123");
        PlanWorkout plan = (PlanWorkout) this.result(PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.Ignore));
        // Weights are recalculated for the user before the form is built, as the logger does.
        plan.recalculateWeightNumbersForUser(user);
        return new UserWorkoutFormObject(plan, this.exercises(plan.allExerciseIds()), new HashMap<>(), user.getUserId(), DateTime.now());
    }

    /**
     * Fetches each exercise by id, in the order given, without the cache.
     */
    private List<Exercise> exercises(final List<Long> ids) {
        List<Exercise> exercises = new ArrayList<>();
        for (Long id : ids) {
            exercises.add((Exercise) this.result(Exercise.show(id, null, Api.HTTPCachePolicy.Ignore)));
        }
        return exercises;
    }

    /**
     * The workout as GET workouts/{id} gives it to the logger, and the form the logger builds
     * from it to log it again on the day (LogWorkoutDataSource).
     */
    private UserWorkoutFormObject formAgain(final long workoutId, final DateTime day) {
        Map<String, Object> params = new HashMap<>();
        params.put("all_fields", true);
        UserWorkout workout = (UserWorkout) this.result(UserWorkout.show(workoutId, params, Api.HTTPCachePolicy.Ignore));
        UserWorkoutFormObject form = new UserWorkoutFormObject(workout, this.exercises(workout.allExerciseIds()), new HashMap<>());
        // Id 0 makes the form a new workout, and the star is dropped so the copy starts unstarred.
        form.setUserWorkoutId(0L);
        form.setFavorite(false);
        // Both the workout date and logged_at are moved to the given day.
        form.populateWorkoutDateFromLocalDate(day);
        form.populateLoggedAtFromLocalDate(day);
        return form;
    }

    /**
     * Logs the JSON of a form's copy as the Log button does (POST workouts) and gives the workout
     * that the detail screen then shows.
     */
    private UserWorkout log(final JSONObject workout) {
        JSONObject params = new JSONObject();
        params.put("workout", workout);
        return (UserWorkout) this.result(UserWorkout.create(params));
    }

    private static void assertTotals(final UserWorkoutFormObject form, final UserWorkout workout) {
        // Points and calories are compared as whole numbers, weight and distance to within 0.001.
        assertEquals(form.getPoints(), workout.getTotalPoints().longValue());
        assertEquals(form.getWeight(), workout.getTotalWeight(), 0.001);
        assertEquals(form.getDistance(), workout.getTotalDistance(), 0.001);
        assertEquals(form.getCalories(), workout.getTotalCalories().longValue());
    }

    @Test
    public void loggedExercisesScoreTheSameInTheFormAndOnTheServer() {
        // Squat & Bench: squat 4 x 6 @ 105 lbs, bench 3 x 8 @ 95 lbs, both difficulty 2
        UserWorkoutFormObject form = this.planForm(103);
        List<UserWorkoutBlockExerciseForm> exercises = form.getBlocks().get(0).getExercises();
        UserWorkoutBlockExerciseSetForm lastBench = exercises.get(1).getSetForms().get(2);
        // The last bench set becomes 6 x 100 lbs, so the bench sets are no longer all the same.
        lastBench.setRepNumber(6);
        lastBench.setWeight(100);
        for (UserWorkoutBlockExerciseForm exercise : exercises) {
            // Only started exercises count their sets, so both are started here.
            exercise.setDidStartExercise(true);
        }
        form.calculateTotals();

        // squat 12 + 4 x 2 x (6 + 6); bench 12 + 2 x (8 + 7) x 2 + 2 x (6 + 6); weight counted per rep
        assertEquals(108, exercises.get(0).getTotalPoints());
        assertEquals(96, exercises.get(1).getTotalPoints());
        // 25 is the workout's base: 25 + 108 + 96 = 229.
        assertEquals(25 + 108 + 96, form.getPoints());
        // 2520 + 1520 + 600 = 4640 lbs.
        assertEquals(4 * 6 * 105 + 2 * 8 * 95 + 6 * 100, form.getWeight(), 0.001);
        // 180 lbs, MET 6: squat 24 reps x 4 s, bench 22 reps x 3 s
        assertEquals(14 + 9, form.getCalories());

        UserWorkout logged = this.log(SerializationUtils.clone(form).toJson());
        assertTotals(form, logged);
        JSONObject held = this.server.workout(logged.getUserWorkoutId());
        JSONArray heldExercises = held.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises");
        // The server must store each exercise's points and each set's points exactly as the form
        // gave them.
        for (int e = 0; e < exercises.size(); e++) {
            JSONObject heldExercise = heldExercises.getJSONObject(e);
            assertEquals(exercises.get(e).getTotalPoints(), heldExercise.getLongValue("total_points"));
            for (int s = 0; s < exercises.get(e).getSetForms().size(); s++) {
                assertEquals(exercises.get(e).getSetForms().get(s).getPoints(),
                        heldExercise.getJSONArray("workout_exercise_sets").getJSONObject(s).getLongValue("points"));
            }
        }
    }

    /**
     * The JSON does not tell a started exercise from one never opened: both go with their sets.
     * The logger counts an unopened one at its base alone; a saved workout counts every exercise
     * it holds as started, in the app's forms built from it as on the server.
     */
    @Test
    public void anUnopenedExerciseCountsItsBaseUntilTheWorkoutIsSaved() {
        // Pull & Run: pull-ups 3 x 5 (difficulty 3), a run of 600 s over 5280 ft (difficulty 1)
        UserWorkoutFormObject form = this.planForm(104);
        UserWorkoutBlockExerciseForm run = form.getBlocks().get(0).getExercises().get(1);
        // Only the run is started; the pull-ups stay unopened.
        run.setDidStartExercise(true);
        form.calculateTotals();

        // 25 + 12 for the pull-ups + 12 + (600 / 30 + 5280 / 528) for the run; 180 lbs at MET 4
        assertEquals(25 + 12 + 42, form.getPoints());
        assertEquals(5280, form.getDistance(), 0.001);
        assertEquals(57, form.getCalories());

        UserWorkout logged = this.log(SerializationUtils.clone(form).toJson());
        // The server counts the unopened pull-ups' sets too: 12 + 3 x 3 x 5 = 57, for a total of
        // 124.
        assertEquals(25 + (12 + 3 * 3 * 5) + 42, logged.getTotalPoints().longValue());
        // Calories stay at 57; only the points differ.
        assertEquals(57, logged.getTotalCalories().longValue());

        // A form built from the saved workout treats every exercise as started, so it matches the
        // server's 124.
        UserWorkoutFormObject edit = new UserWorkoutFormObject(logged, this.exercises(logged.allExerciseIds()), new HashMap<>());
        edit.calculateTotals();
        assertEquals(logged.getTotalPoints().longValue(), edit.getPoints());
        assertEquals(logged.getTotalDistance(), edit.getDistance(), 0.001);
    }

    @Test
    public void aWorkoutLoggedAgainKeepsItsFields() {
        this.signIn("client@example.com", "client123");
        // Midnight of the day in the local zone.
        DateTime day = new DateTime(2024, 5, 6, 0, 0);
        JSONObject sent = SerializationUtils.clone(this.formAgain(1, day)).toJson();
        UserWorkout copy = this.log(sent);

        JSONObject original = this.server.workout(1);
        JSONObject held = this.server.workout(copy.getUserWorkoutId());
        // workout_date is that calendar day at midnight UTC, in seconds, whatever the local zone.
        assertEquals(new DateTime(2024, 5, 6, 0, 0, DateTimeZone.UTC).getMillis() / 1000, held.getLongValue("workout_date"));
        // logged_at is stored exactly as it was sent.
        assertEquals(sent.getLongValue("logged_at"), held.getLongValue("logged_at"));

        // logged again from the copy: the same JSON but for the time of day it is logged at
        JSONObject again = this.formAgain(copy.getUserWorkoutId(), day).toJson();
        // logged_at is dropped from both because it carries the time of day.
        sent.remove("logged_at");
        again.remove("logged_at");
        // Compared as strings, so the copy of a copy must serialise identically, key order
        // included.
        assertEquals(sent.toJSONString(), again.toJSONString());
        // These fields of the copy must equal those of workout 1.
        for (String key : new String[] {"name", "notes", "mood", "gym_id", "plan_workout_id", "entry_type", "total_workout_time",
                "total_points", "total_weight", "total_calories"}) {
            assertEquals(key, original.get(key), held.get(key));
        }
    }
}
