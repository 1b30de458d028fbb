/*
 * Drives the app's screens as a signed-in client and checks what the exercise library lists. Each
 * test starts a new session and reaches a screen through the drawer or the bottom bar. It then
 * compares the visible labels with ordered lists, so the display order is asserted as well as
 * which labels appear. The last test follows the picking flow from a custom workout back into the
 * workout logger.
 */
package com.jallafen.android.common.fragments.exercises;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.WorkoutsTestCase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * E1-E6: the drawer's exercise library (search, muscle groups, all, favorites, recent) and picking
 * exercises for a workout being logged.
 */
public class ExerciseLibraryTest extends WorkoutsTestCase {
    /**
     * Passed to shown() by each assertion; every expected result is drawn from these exercise and
     * group labels.
     */
    private static final List<String> NAMES = List.of("Bench Press", "Push-Up", "Pull-Up", "Bent-Over Row", "Back Squat", "Walking Lunge",
            "Overhead Press", "Plank", "Running", "Back", "Chest", "Core", "Legs", "Shoulders");

    @Test
    public void homeSearchGroupsAndAll() {
        this.start("client@example.com", "client123");
        this.drawer("Exercises");
        this.content(ExerciseHomeFragment.class);
        assertEquals("Exercises", this.main.getActionBar().getTitle());
        assertTrue(texts(this.screen()).containsAll(List.of("Favorites", "Recent", "All Exercises", "All Muscle Groups")));
        // Five groups in alphabetical order, taken from the groups the exercises use.
        assertEquals("groups used by exercises, by name", List.of("Back", "Chest", "Core", "Legs", "Shoulders"), this.shown(NAMES));

        this.search("press");
        // Push-Up has no "press" in its name, so it must match through another name. The order
        // follows length: Push-Up has 7 characters, Bench Press 11 and Overhead Press 14.
        assertEquals("name or other name, shortest first", List.of("Push-Up", "Bench Press", "Overhead Press"), this.shown(NAMES));
        // Clearing the search brings the home list back before a group is tapped.
        this.search("");

        this.tap("Legs");
        this.content(ExerciseGroupFragment.class);
        assertEquals("Legs", this.main.getActionBar().getTitle());
        assertEquals(List.of("Back Squat", "Walking Lunge", "Running"), this.shown(NAMES));
        this.back();

        this.tap("All Exercises");
        this.content(ExerciseAllFragment.class);
        // Nine of the fourteen labels are exercises; the five group names do not appear in the
        // all-exercises list.
        assertEquals(9, this.shown(NAMES).size());
    }

    @Test
    public void favoritesAndRecent() {
        this.start("client@example.com", "client123");
        this.drawer("Exercises");
        this.tap("Favorites");
        this.content(ExerciseFavoritesFragment.class);
        assertEquals(List.of("Bench Press"), this.shown(NAMES));
        this.back();

        this.tap("Recent");
        this.content(ExerciseRecentFragment.class);
        // Three exercises, with the most recently logged first.
        assertEquals("newest first", List.of("Running", "Back Squat", "Overhead Press"), this.shown(NAMES));
    }

    @Test
    public void pickExercisesForWorkout() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Custom Workout");
        this.menu(R.id.add);
        this.content(ExerciseHomeFragment.class);

        this.tap("Chest");
        // The tap targets the row's checkbox container, which selects the exercise instead of
        // opening it, and the title counts the selection.
        this.tap("Push-Up", R.id.checkboxContainerView);
        assertEquals("1 Selected", this.main.getActionBar().getTitle());
        // Going back to the home screen keeps the selection, so the next pick raises the count to
        // 2.
        this.back();
        this.tap("All Exercises");
        this.tap("Plank", R.id.checkboxContainerView);
        assertEquals("2 Selected", this.main.getActionBar().getTitle());
        this.menu(R.id.done);

        this.content(LogWorkoutFragment.class);
        // Each picked exercise arrives with one set at zero; Plank's value is in seconds, while
        // Push-Up's has no unit.
        assertTrue(texts(this.screen()).containsAll(List.of("Push-Up", "1 set: 0", "Plank", "1 set: 0 sec")));
    }
}
