/*
 * Fetches a squat exercise, its latest logged entry and a plan workout from the test server, then
 * builds set suggestions for plan exercises from that history. The same history is given to a
 * four-set and a two-set prescription. An empty history map then shows that no suggestions are
 * made.
 */
package com.jallafen.android.common.fragments.exercises;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.services.Api;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The sets the logger suggests for a plan exercise: the last logged history of that exercise, as
 * many sets as the plan prescribes (the last history set repeats, extra ones drop); none without
 * history.
 */
public class ExerciseSuggestionTest extends AppTestCase {
    @Test
    public void historySizedToPrescription() {
        this.signIn("client@example.com", "client123");
        Exercise squat = (Exercise) this.result(Exercise.show(5L, null, Api.HTTPCachePolicy.XOR));
        List<UserWorkoutBlockExercise> logged = (List<UserWorkoutBlockExercise>) this.result(
                UserWorkoutBlockExercise.index(2L, Map.of("exercise_id", 5, "per", 1), Api.HTTPCachePolicy.XOR));
        // History is keyed by exercise id, so the form finds the squat's entry under 5.
        Map<Long, UserWorkoutBlockExercise> history = Map.of(5L, logged.get(0));

        PlanWorkout week2 = (PlanWorkout) this.result(PlanWorkout.show(103L, null, Api.HTTPCachePolicy.XOR));
        PlanWorkoutBlockExercise fourSets = week2.getBlocks().get(0).getExercises().get(0);
        // Four prescribed sets receive the history sets as they were logged.
        assertEquals("5 x 95, 5 x 95, 5 x 100, 5 x 100", suggested(new UserWorkoutBlockExerciseForm(fourSets, squat, history)));

        // The prescription says 8 reps at 80, yet the expected sets are 5 x 95, so suggestions
        // copy the history and not the plan's reps or weight.
        PlanWorkoutBlockExercise twoSets = new PlanWorkoutBlockExercise(JSON.parseObject(
                "{\"exercise_id\":5,\"sets\":2,\"reps_string\":\"8\",\"weight\":\"80\",\"rest\":60,\"fields\":[\"reps\",\"weight\"]}"));
        // Two sets keep the first two history sets and drop the other two.
        assertEquals("5 x 95, 5 x 95", suggested(new UserWorkoutBlockExerciseForm(twoSets, squat, history)));

        assertTrue(new UserWorkoutBlockExerciseForm(fourSets, squat, Map.of()).getSuggestions().isEmpty());
    }

    private static String suggested(final UserWorkoutBlockExerciseForm form) {
        List<String> sets = new ArrayList<>();
        for (UserWorkoutBlockExerciseSetForm set : form.getSuggestions()) {
            // Weights are rounded to whole numbers so that a stored 95.0 reads as 95.
            sets.add(set.getRepNumber() + " x " + Math.round(set.getWeight()));
        }
        return String.join(", ", sets);
    }
}
