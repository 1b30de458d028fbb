/*
 * UI tests for the workout editor. Each test signs a client in from the dashboard and opens a
 * scheduled or custom workout. It then reshapes the workout with the edit screens and checks both
 * the logger's text and the JSON the test server stored last. The tests lean on the
 * WorkoutsTestCase helpers, mainly bottomBar and lastWorkout.
 */
package com.jallafen.android.common.fragments.workouts;

import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditWorkoutTest extends WorkoutsTestCase {
    /**
     * Opens the block editor with the edit button, sets kind, rounds and name, and confirms with
     * Done. The caller must already be on a screen that shows editButtonView.
     */
    private void editBlock(final String type, final String rounds, final String name) {
        this.screen().findViewById(R.id.editButtonView).performClick();
        this.settle();
        this.content(EditWorkoutBlockFragment.class);
        // Any type other than "circuit" picks the superset button, so a misspelt type gives a
        // superset.
        this.screen().findViewById(type.equals("circuit") ? R.id.radioButtonCircuitView : R.id.radioButtonSupersetView).performClick();
        ((EditText) this.screen().findViewById(R.id.roundsFieldView)).setText(rounds);
        ((EditText) this.screen().findViewById(R.id.blockNameFieldView)).setText(name);
        this.menu(R.id.done);
    }

    /**
     * The workout is renamed, one exercise becomes a block of its own that is made a
     * three-round circuit, and the other exercise is swiped away before logging.
     */
    @Test
    public void restructureAndRemove() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Pull & Hinge");
        this.menu(R.id.edit);
        this.content(EditBlockWorkoutFragment.class);
        ((EditText) this.screen().findViewById(R.id.textEditView)).setText("Pull Day");
        // Checking Walking Lunge and pressing create moves it into a block of its own, which the
        // following editBlock call then reshapes.
        this.tap("Walking Lunge", R.id.checkBoxView);
        this.screen().findViewById(R.id.createButtonView).performClick();
        this.settle();
        this.editBlock("circuit", "3", "Finisher");
        this.content(EditBlockWorkoutFragment.class);
        this.menu(R.id.done);

        this.content(LogWorkoutFragment.class);
        // "Finisher: 3 rds" is the block header built from the name and rounds given to editBlock.
        assertTrue(texts(this.screen()).contains("Finisher: 3 rds"));
        this.tap("Bent-Over Row", R.id.deleteView);
        assertFalse(texts(this.screen()).contains("Bent-Over Row"));
        this.bottomBar();

        JSONObject saved = this.lastWorkout();
        assertEquals("Pull Day", saved.getString("name"));
        JSONArray blocks = saved.getJSONArray("blocks");
        // Only one block is left because Bent-Over Row, the other block's only exercise, was
        // deleted. Its first exercise, id 6, is Walking Lunge, as dragIntoTheNextBlock also shows.
        assertEquals(1, blocks.size());
        assertEquals("circuit", blocks.getJSONObject(0).getString("block_type"));
        assertEquals(3, blocks.getJSONObject(0).getLongValue("rounds"));
        assertEquals("Finisher", blocks.getJSONObject(0).getString("name"));
        assertEquals(6, blocks.getJSONObject(0).getJSONArray("exercises").getJSONObject(0).getLongValue("exercise_id"));
    }

    /**
     * A checked exercise dragged below the next block's exercise lands after it, and nothing stays
     * checked.
     */
    @Test
    public void dragIntoTheNextBlock() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Pull & Hinge");
        this.menu(R.id.edit);
        this.tap("Walking Lunge", R.id.checkBoxView);
        this.screen().findViewById(R.id.createButtonView).performClick();
        this.settle();
        this.tap("Bent-Over Row", R.id.checkBoxView);
        ((DragSortListView) this.screen().findViewById(R.id.listView)).moveItem(0, 1);
        this.settle();
        assertEquals(List.of("Walking Lunge", "Bent-Over Row"), this.shown(List.of("Bent-Over Row", "Walking Lunge")));
        // After the drag no exercise is checked, so create is off.
        assertFalse("create disabled", this.screen().findViewById(R.id.createButtonView).isEnabled());

        this.menu(R.id.done);
        this.bottomBar();
        JSONArray blocks = this.lastWorkout().getJSONArray("blocks");
        // Both exercises now share one block: Walking Lunge (id 6) first, then Bent-Over Row (id
        // 4).
        assertEquals(1, blocks.size());
        assertEquals(6, blocks.getJSONObject(0).getJSONArray("exercises").getJSONObject(0).getLongValue("exercise_id"));
        assertEquals(4, blocks.getJSONObject(0).getJSONArray("exercises").getJSONObject(1).getLongValue("exercise_id"));
    }

    /** On a workout without exercises: renaming a new custom workout. */
    @Test
    public void renameEmptyWorkout() {
        this.start("client@example.com", "client123");
        this.bottomBar();
        this.tap("Custom Workout");
        // No exercises are added; only the name changes before Done.
        this.menu(R.id.edit);
        ((EditText) this.screen().findViewById(R.id.textEditView)).setText("Leg Day");
        this.menu(R.id.done);
        this.content(LogWorkoutFragment.class);
        this.bottomBar();
        assertEquals("Leg Day", this.lastWorkout().getString("name"));
    }

    /** A timed circuit turned into a superset keeps no time. */
    @Test
    public void supersetHasNoTime() {
        this.start("dana@example.com", "dana123");
        this.bottomBar();
        this.tap("Scheduled Workout");
        this.tap("Engine Builder");
        // Before editing, the block is a timed AMRAP circuit with a 10:00 limit.
        assertTrue(texts(this.screen()).contains("AMRAP: Max circuits for 10:00"));
        this.menu(R.id.edit);
        // Push-Up's block button leads to the screen with editButtonView that editBlock expects.
        this.tap("Push-Up", R.id.blockButtonView);
        this.editBlock("superset", "4", "AMRAP");
        this.menu(R.id.done);
        assertTrue(texts(this.screen()).contains("AMRAP: 4 rds"));
        this.bottomBar();
        JSONObject block = this.lastWorkout().getJSONArray("blocks").getJSONObject(0);
        assertEquals("superset", block.getString("block_type"));
        // The block is now a superset, and the 10:00 limit is sent as 0.
        assertEquals(0, block.getLongValue("time"));
    }
}
