package com.jallafen.android.common.utils;

import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggested set values for an exercise about to be logged, taken from the user's last logged
 * history of that exercise. With a plan or alternate prescription the suggestion has as many sets
 * as prescribed: history sets beyond that are dropped, and missing ones repeat the last history
 * set. Without history there is nothing to suggest and the map holds no "sets".
 * <p/>
 * Keys: "sets" Integer, "reps" List<Integer>, "weights" List<Double>, "times" List<Integer>
 * (seconds), "distances" List<Double>; every list holds one entry per suggested set.
 */
public class ExerciseSuggestionUtils {
    private static final String TAG = "ExerciseSuggestionUtils";

    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise history) {
        Integer sets = (history == null || history.getSets() == null) ? 0 : history.getSets().size();
        return suggestedValues(history, sets);
    }

    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise history, PlanWorkoutBlockExercise planWorkoutBlockExercise) {
        return suggestedValues(history, planWorkoutBlockExercise.getSets());
    }

    public static Map<String, Object> suggestedValues(UserWorkoutBlockExercise history, AltExercise altExercise) {
        return suggestedValues(history, altExercise.getSets());
    }

    private static Map<String, Object> suggestedValues(UserWorkoutBlockExercise history, Integer sets) {
        Map<String, Object> values = new HashMap<>();

        if (history == null || history.getSets() == null || history.getSets().isEmpty() || sets == null || sets < 1) {
            return values;
        }

        List<UserWorkoutBlockExerciseSet> historySets = history.getSets();
        List<Integer> reps = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<Integer> times = new ArrayList<>();
        List<Double> distances = new ArrayList<>();

        for (int i = 0; i < sets; i++) {
            UserWorkoutBlockExerciseSet set = historySets.get(Math.min(i, historySets.size() - 1));
            reps.add((int) numberValue(set.getReps()));
            weights.add(numberValue(set.getWeight()));
            times.add((int) numberValue(set.getTime()));
            distances.add(numberValue(set.getDistance()));
        }

        values.put("sets", sets);
        values.put("reps", reps);
        values.put("weights", weights);
        values.put("times", times);
        values.put("distances", distances);
        return values;
    }

    private static double numberValue(Number number) {
        return number == null ? 0 : number.doubleValue();
    }
}
