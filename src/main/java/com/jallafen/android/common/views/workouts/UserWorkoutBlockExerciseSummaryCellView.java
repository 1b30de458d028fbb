/*
 * Draws the summary row for one exercise in a workout block: the exercise summary, points,
 * calories and notes, over a background chosen by block type. setData reads the block and the
 * exercise from the map, and updateMainUi rewrites every label. setupUI removes the calories area
 * when the user hides total calories, a setting read once when the cell is built. The points label
 * is hidden at setup and this class never shows it.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.List;
import java.util.Map;

public class UserWorkoutBlockExerciseSummaryCellView extends ItemView {

    private final static String TAG = UserWorkoutBlockExerciseSummaryCellView.class.getSimpleName();

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    @PIView
    private View contentWrapperView;
    @PIView
    private View caloriesWrapperView;
    @PIView
    private TextView summaryLabelView;
    @PIView
    private TextView pointsLabelView;
    @PIView
    private TextView caloriesLabelView;
    @PIView
    private TextView notesLabelView;

    public UserWorkoutBlockExerciseSummaryCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_summary_cell);

        this.pointsLabelView.setVisibility(View.INVISIBLE);

        // GONE makes the hidden calories area take up no space in the row.
        if (Settings.getInstance().getHideTotalCalories()) {
            this.caloriesWrapperView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);
        this.userWorkoutBlock = (UserWorkoutBlock) data.get("userWorkoutBlock");
        this.userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        this.updateMainUi();
    }

    /**
     * *************************************************************************
     * MAIN UI
     * *************************************************************************
     */

    private void updateMainUi() {
        List<UserWorkoutBlockExerciseSet> userWorkoutBlockExerciseSets = this.userWorkoutBlockExercise.getSets();
        // A null set list and an empty one both count as no sets. Then the whole content area
        // collapses with GONE, although its labels are still filled below.
        Boolean hasSets = userWorkoutBlockExerciseSets != null && userWorkoutBlockExerciseSets.size() > 0;

        this.contentWrapperView.setVisibility(hasSets ? View.VISIBLE : View.GONE);

        this.summaryLabelView.setText(this.userWorkoutBlockExercise.exerciseSummary());

        this.pointsLabelView.setText("(+" + this.userWorkoutBlockExercise.pointsSummary() + ")");

        this.caloriesLabelView.setText(this.userWorkoutBlockExercise.caloriesSummary());

        // Null or empty notes show the fixed "No Notes" text. Notes made only of whitespace have a
        // length above zero, so they are shown as they are.
        if (this.userWorkoutBlockExercise.getNotes() == null || this.userWorkoutBlockExercise.getNotes().length() <= 0) {
            this.notesLabelView.setText("No Notes");
        } else {
            this.notesLabelView.setText(this.userWorkoutBlockExercise.getNotes());
        }

        this.updateBlockTypeUi();
    }

    private void updateBlockTypeUi() {
        int superSetBackgroundColor = Color.parseColor("#E9FAFD");
        int circuitBackgroundColor = Color.parseColor("#F8FDE9");
        int defaultBackgroundColor = Color.parseColor("#FFFFFF");

        // Uses the same mapping as the set rows, so a summary row and its set rows share a
        // background: superset and circuit get their own tints, and anything else gets the
        // default.
        int color = this.userWorkoutBlock.getBlockType().equals("superset") ? superSetBackgroundColor : (this.userWorkoutBlock.getBlockType().equals("circuit") ? circuitBackgroundColor : defaultBackgroundColor);

        this.setBackgroundColor(color);
    }

}
