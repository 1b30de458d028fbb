/*
 * Tests the notes screen of the logger, which serves a workout's notes and body weight as well as
 * a single exercise's notes. Most tests first log Push-Up reps through logPushUps. They then open
 * notes from the menu, write with writeNotes, and confirm, leave or edit. Finally they check the
 * fields of the workout the test server stored last.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotesTest extends WorkoutsTestCase {
    /**
     * Opens a new Push-Up in a custom workout and types 20 into set 1's first number field, so the
     * workout has something to log.
     */
    private void logPushUps() {
        this.openNewExercise("Chest", "Push-Up");
        this.type(child(row(this.screen(), "Set 1"), DSEditText.class), "20");
    }

    /**
     * Sets the text directly on the notes field of whichever notes screen is showing.
     */
    private void writeNotes(final String notes) {
        ((EditText) this.screen().findViewById(R.id.notes)).setText(notes);
    }

    /** Notes and body weight of the workout, and notes of one exercise, go out with the log. */
    @Test
    public void workoutAndExerciseNotes() {
        this.logPushUps();
        // Opened from the exercise screen, the notes belong to that exercise, and Done returns to
        // the exercise.
        this.menu(R.id.notes);
        this.content(NotesFragment.class);
        this.writeNotes("Slow reps");
        this.menu(R.id.done);
        this.content(LogExerciseFragment.class);
        this.back();

        // Opened from the workout, the notes screen also shows body weight, which starts at 180
        // for this client.
        this.menu(R.id.notes);
        DSEditText weight = (DSEditText) this.screen().findViewById(R.id.lbsInput);
        assertEquals("180", weight.getInputText());
        this.type(weight, "182");
        this.writeNotes("Felt good");
        this.menu(R.id.done);
        this.content(LogWorkoutFragment.class);
        this.bottomBar();

        JSONObject saved = this.lastWorkout();
        assertEquals("Felt good", saved.getString("notes"));
        assertEquals(182, saved.getDoubleValue("body_weight"), 0.001);
        assertEquals("Slow reps", saved.getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises").getJSONObject(0).getString("notes"));
    }

    /** While a logged workout is edited: the notes go out with the update. */
    @Test
    public void notesOfEditedWorkout() {
        this.logPushUps();
        this.back();
        this.bottomBar();
        // Edit on the logged workout's screen reopens it in the logger, so Done and the bottom bar
        // send an update.
        this.menu(R.id.edit);
        this.menu(R.id.notes);
        this.writeNotes("Second look");
        this.menu(R.id.done);
        this.content(LogWorkoutFragment.class);
        this.bottomBar();
        this.content(UserWorkoutFragment.class);
        assertEquals("Second look", this.lastWorkout().getString("notes"));
    }

    /** Leaving with unsaved notes asks first; No leaves them unsaved. */
    @Test
    public void backAsksAboutUnsavedNotes() {
        this.logPushUps();
        this.back();
        this.menu(R.id.notes);
        this.writeNotes("Maybe");
        // Back with unsaved text keeps the notes screen and opens a dialog. Its negative button
        // leaves without saving, so the notes field comes back empty.
        this.back();
        this.content(NotesFragment.class);
        this.dialog(DialogInterface.BUTTON_NEGATIVE);
        this.content(LogWorkoutFragment.class);
        this.menu(R.id.notes);
        assertEquals("", ((EditText) this.screen().findViewById(R.id.notes)).getText().toString());
        this.writeNotes("Sure");
        this.back();
        // This time the positive button keeps the notes before leaving.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
        this.content(LogWorkoutFragment.class);
        this.bottomBar();
        assertTrue(this.lastWorkout().getString("notes").equals("Sure"));
    }

    /** For a metric user: body weight shown and typed in kg, sent in pounds. */
    @Test
    public void metricBodyWeight() {
        this.start("dana@example.com", "dana123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Engine Builder");
        this.menu(R.id.notes);
        DSEditText weight = (DSEditText) this.screen().findViewById(R.id.lbsInput);
        // The metric user's body weight shows as 68 with a kg label.
        assertEquals(List.of("68", "kg"), List.of(weight.getInputText(), weight.getLabel().getText().toString()));
        this.type(weight, "70");
        this.menu(R.id.done);
        this.bottomBar();
        // The 70 kg typed in is sent in pounds, 70 × KG_TO_POUNDS.
        assertEquals(70 * UnitsWrapper.KG_TO_POUNDS, this.lastWorkout().getDoubleValue("body_weight"), 0.01);
    }
}
