package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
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
 * A logged workout read from the server, logged again on another day through the logger's form,
 * is held by the server with the same fields.
 */
public class UserWorkoutTest extends AppTestCase
{
    /**
     * The workout as GET workouts/{id} gives it to the logger, and the form the logger builds
     * from it to log it again on the day (LogWorkoutDataSource).
     */
    private UserWorkoutFormObject formOf(final long workoutId, final DateTime day)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("all_fields", true);
        UserWorkout workout = (UserWorkout) this.result(UserWorkout.show(workoutId, params, Api.HTTPCachePolicy.Ignore));
        List<Exercise> exercises = new ArrayList<>();
        for (Long id : workout.allExerciseIds())
        {
            exercises.add((Exercise) this.result(Exercise.show(id, null, Api.HTTPCachePolicy.Ignore)));
        }
        UserWorkoutFormObject form = new UserWorkoutFormObject(workout, exercises, new HashMap<>());
        form.setUserWorkoutId(0L);
        form.setFavorite(false);
        form.populateWorkoutDateFromLocalDate(day);
        form.populateLoggedAtFromLocalDate(day);
        return form;
    }

    @Test
    public void aWorkoutLoggedAgainKeepsItsFields()
    {
        this.signIn("client@example.com", "client123");
        DateTime day = new DateTime(2024, 5, 6, 0, 0);
        JSONObject sent = SerializationUtils.clone(this.formOf(1, day)).toJson();
        JSONObject params = new JSONObject();
        params.put("workout", sent);
        UserWorkout copy = (UserWorkout) this.result(UserWorkout.create(params));

        JSONObject original = this.server.workout(1);
        JSONObject held = this.server.workout(copy.getUserWorkoutId());
        assertEquals(new DateTime(2024, 5, 6, 0, 0, DateTimeZone.UTC).getMillis() / 1000, held.getLongValue("workout_date"));
        assertEquals(sent.getLongValue("logged_at"), held.getLongValue("logged_at"));

        // logged again from the copy: the same JSON but for the time of day it is logged at
        JSONObject again = this.formOf(copy.getUserWorkoutId(), day).toJson();
        sent.remove("logged_at");
        again.remove("logged_at");
        assertEquals(sent.toJSONString(), again.toJSONString());
        for (String key : new String[] {"name", "notes", "mood", "gym_id", "plan_workout_id", "entry_type", "total_workout_time",
                "total_points", "total_weight", "total_calories"})
        {
            assertEquals(key, original.get(key), held.get(key));
        }
    }
}
