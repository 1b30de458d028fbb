/*
 * Holds the filter screen's picks per category and applies them to plans. The screen lays out
 * choices from getCategories and getOptions, toggles them with setSelected and reads them back
 * with isSelected. filterPlans keeps each plan whose value, spelled as optionOf gives it, is among
 * the picks of every category that has any.
 */
package com.jallafen.android.common.objects.plans;

import com.jallafen.android.common.models.Plan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options picked on the plan filter screen, by category. A plan passes when, in every
 * category with a pick, its value is one of the picked options; with nothing picked every plan
 * passes.
 */
public class PlanFilterObject implements Serializable {

    public static final String DIFFICULTY = "Difficulty";
    public static final String DAYS_PER_WEEK = "Days per Week";
    public static final String PRICE = "Price";

    private static final List<String> CATEGORIES = Arrays.asList(DIFFICULTY, DAYS_PER_WEEK, PRICE);

    /**
     * Labels must equal optionOf's strings exactly: days are "1" to "7" because optionOf turns the
     * number 3 into "3".
     */
    private static final Map<String, List<String>> OPTIONS = new HashMap<String, List<String>>() {{
        put(DIFFICULTY, Arrays.asList("Beginner", "Intermediate", "Advanced"));
        put(DAYS_PER_WEEK, Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        put(PRICE, Arrays.asList("Free", "Premium"));
    }};

    /**
     * A category can map to an empty set after its last pick is removed, and filterPlans treats
     * that as no pick.
     */
    private HashMap<String, HashSet<String>> selected = new HashMap<>();

    public List<String> getCategories() {
        return CATEGORIES;
    }

    public List<String> getOptions(String category) {
        // Null for a name outside the three categories.
        return OPTIONS.get(category);
    }

    public boolean isSelected(String category, String option) {
        return this.selected.containsKey(category) && this.selected.get(category).contains(option);
    }

    public void setSelected(String category, String option, boolean isSelected) {
        // The set is created even on a removal, so deselecting in an unpicked category leaves an
        // empty set instead of failing.
        if (!this.selected.containsKey(category)) {
            this.selected.put(category, new HashSet<String>());
        }
        if (isSelected) {
            this.selected.get(category).add(option);
        } else {
            this.selected.get(category).remove(option);
        }
    }

    public void clear() {
        this.selected.clear();
    }

    /**
     * @return a new list (the caller may sort it) of the plans that pass.
     */
    public List<Plan> filterPlans(List<Plan> plans) {
        List<Plan> result = new ArrayList<>();
        for (Plan plan : plans) {
            boolean passes = true;
            for (String category : CATEGORIES) {
                Set<String> options = this.selected.get(category);
                // For example, with "Beginner" and "Advanced" picked under Difficulty and "3"
                // under Days per Week, an Intermediate plan fails, and so does a Beginner plan
                // recommending 4 days.
                if (options != null && !options.isEmpty() && !options.contains(optionOf(category, plan))) {
                    passes = false;
                }
            }
            if (passes) {
                result.add(plan);
            }
        }
        return result;
    }

    private static String optionOf(String category, Plan plan) {
        if (DIFFICULTY.equals(category)) {
            return plan.getDifficultyLevel();
        } else if (DAYS_PER_WEEK.equals(category)) {
            return "" + plan.getRecommendedDaysPerWeek();
        }
        return plan.getIsPremium() ? "Premium" : "Free";
    }
}
