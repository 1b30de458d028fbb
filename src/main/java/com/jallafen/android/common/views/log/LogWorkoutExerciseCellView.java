/*
 * Draws one exercise of the workout log from three objects in the data map: the block form, the
 * exercise form and, when present, the Exercise model. setData caches these in fields. updateUi
 * then derives the name, the summary line and the status colour from the exercise form's
 * completion status, and updateBlockUi decides whether block decoration is shown. Both the item
 * button and the swipe delete button go through notifyAction. It looks up a named map, "tap" or
 * "swipe", in the current data and forwards its action, type and value.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.EnumSet;
import java.util.Map;

/**
 * Row of the workout logger for one exercise: name, logged (or suggested) sets and a status dot.
 * Tapping sends the row's "tap" selection; swiping reveals a delete button that sends "swipe".
 */
public class LogWorkoutExerciseCellView extends ItemView {
    private static final String TAG = LogWorkoutExerciseCellView.class.getSimpleName();

    @PIView private SwipeLayout swipeView;
    @PIView private View blockIndicatorView;
    @PIView private TextView nameTextView;
    @PIView private TextView summaryTextView;
    @PIView private ImageView statusImageView;
    @PIView private View separatorView;

    /**
     * Replaced together on each setData and read by updateUi and updateBlockUi, so these fields
     * match the latest binding.
     */
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;

    public LogWorkoutExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_exercise_cell);
    }

    @PIMethod private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                notifyAction("tap");
            }
        });
    }

    @PIMethod private void setupDeleteView(View deleteView) {
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The swipe layout is shut without animation before the delete is reported, so the
                // row is not left open.
                swipeView.close(false);
                notifyAction("swipe");
            }
        });
    }

    private void notifyAction(String key) {
        // The key is either "tap" or "swipe"; the map stored under it supplies the three strings
        // sent to the selection delegate.
        Map action = (Map) data.get(key);
        notifySelectionDelegate((String) action.get("action"), (String) action.get("type"), (String) action.get("value"));
    }

    @Override public void setData(Map data) {
        super.setData(data);
        this.blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        this.exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        this.exercise = (Exercise) data.get("exercise");
        updateUi();
    }

    private void updateUi() {
        String name = exerciseForm.getName();
        // Same fallback as the structure editor: a null or empty form name is replaced by the
        // Exercise model's name when one is present.
        if ((name == null || name.length() < 1) && exercise != null) {
            name = exercise.getName();
        }
        this.nameTextView.setText(name);

        UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status = exerciseForm.formStatus();

        // Until the exercise is started the prescription is shown; afterwards what was logged.
        if (status == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED && exerciseForm.getSuggestions().size() > 0) {
            this.summaryTextView.setText(exerciseForm.suggestionSummary());
        } else {
            this.summaryTextView.setText(exerciseForm.exerciseSummary());
        }

        // Any status other than COMPLETED or IN_PROGRESS, NOT_STARTED included, keeps the to-do
        // colour.
        int statusColor = R.color.log_status_todo_color;
        if (status == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
            statusColor = R.color.log_status_done_color;
        } else if (status == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.IN_PROGRESS) {
            statusColor = R.color.log_status_inprogress_color;
        }
        this.statusImageView.setColorFilter(getResources().getColor(statusColor));

        updateBlockUi();
    }

    private void updateBlockUi() {
        Boolean specialBlocks = (Boolean) data.get("workoutHasSpecialBlocks");
        // When the flag is missing or false, the indicator is removed from the layout with GONE
        // and every row shows its separator.
        if (specialBlocks == null || !specialBlocks) {
            this.blockIndicatorView.setVisibility(View.GONE);
            this.separatorView.setVisibility(View.VISIBLE);
            return;
        }

        // Same block colours as the exercise's about cell.
        String blockColor = "#BBBBBB";
        if ("superset".equals(blockForm.getBlockType())) {
            blockColor = "#6ED0E4";
        } else if ("circuit".equals(blockForm.getBlockType())) {
            blockColor = "#95B537";
        }
        this.blockIndicatorView.setBackgroundColor(Color.parseColor(blockColor));
        this.blockIndicatorView.setVisibility(View.VISIBLE);

        // Exercises of one block are drawn as a group: only the last one closes it with a line.
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = blockForm.blockStates(exerciseForm);
        this.separatorView.setVisibility(states.contains(PlanWorkoutBlockExercise.BlockCellState.LAST) ? View.VISIBLE : View.INVISIBLE);
    }
}
