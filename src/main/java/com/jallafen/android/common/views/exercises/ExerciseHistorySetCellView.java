package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * One logged set in an exercise history: "Set n", its summary (with PR / SR when the set was a
 * personal or site record) and its points.
 */
public class ExerciseHistorySetCellView extends ItemView {
    private static final String TAG = ExerciseHistorySetCellView.class.getSimpleName();

    @PIView private TextView setLabelView;
    @PIView private TextView summaryLabelView;
    @PIView private TextView pointsLabelView;

    public ExerciseHistorySetCellView(Context context,
                                      ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                      MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_set_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The set must be present under this key, because it is read without a check.
        UserWorkoutBlockExerciseSet set = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");

        // The set index is 0-based.
        setLabelView.setText("Set " + (set.getIndex() + 1));

        String summary = set.setSummary();
        // A site record outranks a personal record.
        if (Boolean.TRUE.equals(set.getSr())) {
            // At most one marker is added, never both.
            summary += " (SR)";
        } else if (Boolean.TRUE.equals(set.getPr())) {
            summary += " (PR)";
        }
        summaryLabelView.setText(summary);

        // The plus sign is always added, even when the summary is for zero points.
        pointsLabelView.setText("+" + set.pointsSummary());
    }
}
