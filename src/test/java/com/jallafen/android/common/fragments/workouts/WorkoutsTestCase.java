package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.DSEditText;

import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Drives the logging, plan and exercise screens on a tall screen: the bottom bar, the time
 * picker, typed numbers, the draft and the workout the server stored last.
 */
@Config(qualifiers = "w480dp-h2000dp")
public abstract class WorkoutsTestCase extends AppTestCase {
    /**
     * Presses the bottom bar button, asserting it is visible first, then lets the app settle.
     */
    protected void bottomBar() {
        View button = this.main.findViewById(R.id.bottomBarButton);
        // A hidden button would still take performClick, so visibility is checked first.
        assertTrue("bottom bar shown", button.getVisibility() == View.VISIBLE);
        button.performClick();
        this.settle();
    }

    /**
     * Signs the client in and opens the exercise, picked from the library for a new custom workout.
     */
    protected void openNewExercise(final String group, final String exercise) {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Custom Workout");
        this.menu(R.id.add);
        this.tap(group);
        // The exercise is ticked through its checkbox container, and then Done adds it to the
        // workout.
        this.tap(exercise, R.id.checkboxContainerView);
        this.menu(R.id.done);
        this.tap(exercise);
        this.content(LogExerciseFragment.class);
    }

    /**
     * Sets a time in the h/m/s picker that the button opens and confirms it.
     */
    protected void pickTime(final View button, final int hours, final int minutes, final int seconds) {
        button.performClick();
        this.settle();
        // The picker is the latest dialog, the one the button click just opened.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hourPickerView)).setValue(hours);
        ((NumberPicker) picker.findViewById(R.id.minutePickerView)).setValue(minutes);
        ((NumberPicker) picker.findViewById(R.id.secondPickerView)).setValue(seconds);
        // The values take effect only once the positive button confirms them.
        this.dialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The draft of the workout being logged, with its totals worked out as the logger does.
     */
    protected static UserWorkoutFormObject draft() {
        // This is null when no workout is being logged, and the assert fails.
        UserWorkoutFormObject form = InProgressWorkoutFormCache.getSharedInstance().getData();
        assertNotNull("a draft", form);
        // Totals are worked out here so that they match what the logger shows.
        form.calculateTotals();
        return form;
    }

    /**
     * The workout the server stored last, as GET workouts/{id} sends it.
     */
    protected JSONObject lastWorkout() {
        List<JSONObject> workouts = this.server.records("workouts");
        // Takes the last record in the server's list and fetches it again by id to get the full
        // form that GET workouts/{id} returns.
        return this.server.workout(workouts.get(workouts.size() - 1).getLongValue("id"));
    }

    /**
     * Types into a number field as a user does: focus, text, the keyboard's Done.
     */
    protected void type(final DSEditText field, final String text) {
        EditText input = field.getInputEditText();
        input.requestFocus();
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Lets the work posted by focus, text and the Done action run before anything is asserted.
        this.settle();
    }
}
