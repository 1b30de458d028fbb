package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;

/**
 * Texts that describe a logged exercise to the user.
 */
public class UserWorkoutExerciseDescriptionStrategy {

    /**
     * Label of the row that applies every suggested set, e.g. "Use all 3 suggested sets".
     */
    public static String suggestionSummary(UserWorkoutBlockExerciseForm form) {
        int count = form.getSuggestions().size();
        // Only a count of 1 is singular, so 0 reads "Use all 0 suggested sets".
        return "Use all " + count + " suggested " + (count == 1 ? "set" : "sets");
    }
}
