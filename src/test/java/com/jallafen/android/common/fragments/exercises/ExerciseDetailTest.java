/*
 * Follows Exercises, then Legs, then an exercise, and checks the detail texts. It then toggles the
 * star and reads user 2's Exercise favorites from the server to see the exercise added after the
 * existing favorite and removed again. The history test reads the logged sets and totals for one
 * exercise, and the empty prompt for an exercise never logged.
 */
package com.jallafen.android.common.fragments.exercises;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * E7-E9: an exercise, favoriting it, and its history.
 */
public class ExerciseDetailTest extends WorkoutsTestCase {
    @Test
    public void exerciseAndFavorite() {
        this.start("client@example.com", "client123");
        this.drawer("Exercises");
        this.tap("Legs");
        this.tap("Walking Lunge");
        this.content(ExerciseFragment.class);
        assertEquals("Walking Lunge", this.main.getActionBar().getTitle());
        // Steps is expected with the down-pointing marker and its first step visible, and Tips
        // with the right-pointing marker.
        assertTrue(texts(this.screen()).containsAll(List.of("Strength / Beginner", "Legs", "Glutes", "\u25BE Steps",
                "1. Step forward and lower your back knee.", "\u25B8 Tips")));

        this.menu(R.id.star);
        // Starring adds id 6 after id 1, which is already a favorite.
        assertEquals(List.of(1L, 6L), this.favoriteExercises());
        this.back();
        // Two backs leave the exercise and the Legs list, returning to the screen where Favorites
        // is tapped.
        this.back();
        this.tap("Favorites");
        assertTrue(texts(this.screen()).containsAll(List.of("Bench Press", "Walking Lunge")));

        this.tap("Walking Lunge");
        this.menu(R.id.star);
        // The star toggles, so tapping it again from Favorites removes 6 and leaves 1.
        assertEquals(List.of(1L), this.favoriteExercises());
    }

    @Test
    public void history() {
        this.start("client@example.com", "client123");
        this.drawer("Exercises");
        this.tap("Legs");
        this.tap("Back Squat");
        this.menu(R.id.history);
        this.content(ExerciseHistoryFragment.class);
        List<String> shown = texts(this.screen());
        // The shown texts become the failure message. The total implies set 2 was also 5 x 95,
        // because 475 + 475 + 500 = 1450 lbs over 15 reps.
        assertTrue(shown.toString(), shown.containsAll(List.of("Back Squat", "Logged in 1 workout", "Set 1", "5 x 95 lbs", "Set 3", "5 x 100 lbs",
                "Total: 15 reps 1450 lbs")));
        this.back();
        this.back();

        this.tap("Walking Lunge");
        this.menu(R.id.history);
        assertEquals(List.of("You have not logged this exercise yet."), texts(this.screen()));
    }

    private List<Long> favoriteExercises() {
        List<Long> ids = new ArrayList<>();
        for (JSONObject favorite : this.server.records("favorites")) {
            // Only user 2's Exercise favorites are collected, in the server's record order.
            if (favorite.getLongValue("user_id") == 2 && "Exercise".equals(favorite.getString("favoriteable_type"))) {
                ids.add(favorite.getLong("favoriteable_id"));
            }
        }
        return ids;
    }
}
