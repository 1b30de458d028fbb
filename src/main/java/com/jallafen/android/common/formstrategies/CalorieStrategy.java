package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.UnitsWrapper;

/**
 * Calories burnt by one logged exercise, from the time it was active, its difficulty and the
 * current user's body weight.
 *
 * Rule: active seconds = sum over the sets of the set's time, or, for a set without time, its reps
 * x the exercise's average rep time (3 s when that is 0);
 * MET = 4 for difficulty 1, 6 for 2, 8 for 3 and above, 5 otherwise;
 * kcal = round(MET x 3.5 x body weight in kg / 200 x active minutes).
 */
public class CalorieStrategy {

    private static final int DEFAULT_REP_TIME_SECONDS = 3;

    public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm form) {
        User user = User.currentUser();
        // Without a signed-in user there is no body weight, so nothing is burnt.
        if (user == null) {
            return 0;
        }

        int repTime = form.getExerciseAverageRepTime() > 0 ? form.getExerciseAverageRepTime() : DEFAULT_REP_TIME_SECONDS;

        double activeSeconds = 0;
        for (UserWorkoutBlockExerciseSetForm setForm : form.getSetForms()) {
            if (setForm.getExerciseSetTime() > 0) {
                activeSeconds += setForm.getExerciseSetTime();
            } else {
                // Example: 10 reps at the default 3 s count as 30 active seconds.
                activeSeconds += setForm.getRepNumber() * repTime;
            }
        }

        // The stored weight is in pounds.
        double kilograms = user.getWeight() * UnitsWrapper.POUNDS_TO_KG;

        // Example: MET 6, 80 kg and 300 active seconds give 6 x 3.5 x 80 / 200 = 8.4 per minute, x
        // 5 minutes = 42 kcal.
        return (int) Math.round(met(form.getDifficultyLevelId()) * 3.5 * kilograms / 200.0 * activeSeconds / 60.0);
    }

    private static double met(long difficultyLevelId) {
        if (difficultyLevelId == 1) {
            return 4;
        } else if (difficultyLevelId == 2) {
            return 6;
        } else if (difficultyLevelId >= 3) {
            return 8;
        }
        return 5;
    }
}
