/*
 * Shows the notes of the "userWorkoutBlockExercise" entry from the data map as a single labelled
 * line of text.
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

public class ExerciseHistoryNotesCellView extends ItemView {
    private static final String TAG = ExerciseHistoryNotesCellView.class.getSimpleName();

    @PIView private TextView notesLabelView;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    public ExerciseHistoryNotesCellView(Context context,
                                        ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                        MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_notes_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The entry must be present and non-null, because updateMainUi dereferences it right away.
        this.userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        updateMainUi();
    }

    private void updateMainUi() {
        String notes = userWorkoutBlockExercise.getNotes();
        // String concatenation turns null notes into "Notes: null", and empty notes leave only the
        // label followed by a space.
        notesLabelView.setText("Notes: " + notes);
    }
}
