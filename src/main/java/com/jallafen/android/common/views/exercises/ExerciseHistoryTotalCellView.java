/*
 * Shows the totals row for one exercise within one logged workout of a history list. setData reads
 * the "userWorkoutBlockExercise" entry of the row's map and lets that model build the totals,
 * points and calories strings. This view only adds the "Total: " prefix and joins points and
 * calories with " / ".
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Last row of a workout in an exercise history: the exercise's totals in that workout, with its
 * points and calories.
 */
public class ExerciseHistoryTotalCellView extends ItemView {
    private static final String TAG = ExerciseHistoryTotalCellView.class.getSimpleName();

    @PIView private TextView totalsLabelView;
    @PIView private TextView pointsLabelView;

    public ExerciseHistoryTotalCellView(Context context,
                                        ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                        MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_total_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The map must hold a UserWorkoutBlockExercise under this key. A missing entry leaves it
        // null, and the summary calls below then throw.
        UserWorkoutBlockExercise userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");

        // For example "Total: 30 reps 600 lbs" and "25 pts / 40 cals".
        totalsLabelView.setText("Total: " + userWorkoutBlockExercise.exerciseTotalsSummary());
        // Points and calories arrive from the model as finished text, so their units and rounding
        // are decided there.
        pointsLabelView.setText(userWorkoutBlockExercise.pointsSummary() + " / " + userWorkoutBlockExercise.caloriesSummary());
    }
}
