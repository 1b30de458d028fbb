/*
 * Tests the screen of a logged workout. Star, gym, tagged buddy and mood are each set through its
 * menu and footer buttons and checked on the test server. They are checked again after the workout
 * is edited and updated.
 */
package com.jallafen.android.common.fragments.workouts;

import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.views.DSEditText;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WorkoutDetailsTest extends WorkoutsTestCase {
    /**
     * Presses one footer button, such as gym, users or mood, then settles.
     */
    private void footer(final int button) {
        this.screen().findViewById(button).performClick();
        this.settle();
    }

    /**
     * The logged workout's details are shown; it is starred, gets a gym
     * from a search, a tagged buddy and a mood; Edit and Update keep all of them.
     */
    @Test
    public void starGymBuddyMoodThenUpdate() {
        this.openNewExercise("Chest", "Push-Up");
        this.type(child(row(this.screen(), "Set 1"), DSEditText.class), "20");
        this.back();
        this.bottomBar();
        this.content(UserWorkoutFragment.class);
        long id = this.lastWorkout().getLongValue("id");
        assertTrue(texts(this.screen()).get(0).endsWith(" - 1 set, 20 reps"));

        this.menu(R.id.star);
        // Starring reaches the server at once, before any update.
        assertTrue(this.server.workout(id).getBooleanValue("favorite"));

        this.footer(R.id.gymButtonView);
        this.search("Iron");
        this.tap("Iron Works");
        this.menu(R.id.done);
        this.footer(R.id.usersButtonView);
        this.search("dana");
        this.tap("dana");
        this.menu(R.id.done);
        this.menu(R.id.done);
        this.footer(R.id.moodButtonView);
        this.tap("4 - ");
        this.menu(R.id.done);
        List<String> shown = texts(this.screen());
        assertTrue(shown.toString(), shown.containsAll(List.of("Iron Works Gym - Springfield", "1 tagged", "Pretty Great")));
        JSONObject saved = this.server.workout(id);
        assertEquals(1, saved.getLongValue("gym_id"));
        assertEquals(List.of(3L), saved.getJSONArray("buddys").toJavaList(Long.class));
        // The server keeps gym 1, buddy 3 and mood 3 for the shown "Iron Works", "1 tagged" and
        // "Pretty Great".
        assertEquals(3, saved.getLongValue("mood"));

        // The record count taken here must not grow, so Update changes the same workout rather
        // than adding one.
        int logged = this.server.records("workouts").size();
        this.menu(R.id.edit);
        this.content(LogWorkoutFragment.class);
        // In edit mode the bottom bar reads Update.
        assertEquals("Update", ((Button) this.main.findViewById(R.id.bottomBarButton)).getText().toString());
        this.bottomBar();
        this.content(UserWorkoutFragment.class);
        saved = this.server.workout(id);
        assertEquals(1, saved.getLongValue("gym_id"));
        assertEquals(List.of(3L), saved.getJSONArray("buddys").toJavaList(Long.class));
        assertEquals(3, saved.getLongValue("mood"));
        assertTrue(saved.getBooleanValue("favorite"));
        assertEquals(logged, this.server.records("workouts").size());
    }
}
