package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

/**
 * Points of one logged set. The exercise adds its base of 12 and the workout its base of 25 (see
 * the forms' calculateTotals).
 *
 * Rule: m = max(1, difficulty level id);
 * points = m x (reps + floor(weight x max(reps, 1) / 100) + floor(time / 30) + floor(distance / 528)),
 * with weight in pounds, time in seconds and distance in feet. A set with no values scores 0.
 */
public class PointCalculationStrategy {

    public static long getTotalPointsForExerciseSetForm(UserWorkoutBlockExerciseSetForm setForm, Long difficultyLevelId) {
        // Ids of 0 or below score as level 1.
        long multiplier = Math.max(1L, difficultyLevelId);
        long reps = setForm.getRepNumber();

        // Example: 10 reps at 50 lbs with no time or distance at level 2 give 10 + floor(500 /
        // 100) = 15, x 2 = 30. max(reps, 1) lets the weight count once for a set without reps.
        long points = reps
                + (long) Math.floor(setForm.getWeight() * Math.max(reps, 1) / 100.0)
                + (long) Math.floor(setForm.getExerciseSetTime() / 30.0)
                + (long) Math.floor(setForm.getDistance() / 528.0);

        return multiplier * points;
    }
}
