/*
 * Binds one exercise of the workout being edited to a row. The name comes from the exercise form,
 * falling back to the Exercise model, and the block summary and block colour come from the block
 * form. The row background shows whether the exercise's block is the selected one. setData redraws
 * everything through updateUi, and user changes to the check box leave through onCheckedChanged.
 * That method also writes "selected" back into the same data map, so a later rebind restores the
 * tick.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Row of the workout structure editor: a drag handle, a check box that marks the exercise for a
 * new block ("toggle" selection, value "section:row:checked"), and a block area whose tap selects
 * the exercise's block ("tap" selection). Rows of the selected block are highlighted.
 */
public class EditBlockWorkoutExerciseCellView extends ItemView implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = EditBlockWorkoutExerciseCellView.class.getSimpleName();

    @PIView private CheckBox checkBoxView;
    @PIView private TextView nameTextView;
    @PIView private TextView blockTextView;
    @PIView private View blockButtonView;

    /**
     * Set only around the programmatic setChecked in updateUi, so the check box listener can tell
     * that change from a user's.
     */
    private boolean isUpdating = false;

    public EditBlockWorkoutExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_edit_block_workout_exercise_cell);
    }

    @PIMethod private void setupCheckBoxView(CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * The "tap" map is read at click time, so the row sends whatever values it was last bound
     * with.
     */
    @PIMethod private void onClickBlockButtonView() {
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made by setData itself are not user choices.
        if (isUpdating) return;

        // Because updateUi reads "selected" back from this map, a rebound row shows the choice the
        // user just made.
        data.put("selected", isChecked);
        Map toggle = (Map) data.get("toggle");
        // Example: a toggle value of "2:5" is sent as "2:5:true" when ticked and "2:5:false" when
        // cleared.
        notifySelectionDelegate((String) toggle.get("action"), (String) toggle.get("type"), toggle.get("value") + ":" + isChecked);
    }

    @Override public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        UserWorkoutBlockExerciseForm exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        Exercise exercise = (Exercise) data.get("exercise");

        String name = exerciseForm.getName();
        // Example: a null or empty form name with a linked exercise named "Squat" shows "Squat";
        // with no exercise, the form's own name is shown as is.
        if ((name == null || name.length() < 1) && exercise != null) {
            name = exercise.getName();
        }
        this.nameTextView.setText(name);
        this.blockTextView.setText(blockForm.blockSummary());

        isUpdating = true;
        // Anything other than Boolean.TRUE, including a missing entry, leaves the box unchecked.
        this.checkBoxView.setChecked(Boolean.TRUE.equals(data.get("selected")));
        isUpdating = false;

        // Same block colours as the logger's rows.
        String blockColor = "#BBBBBB";
        // Block types other than superset and circuit, including null, keep the grey.
        if ("superset".equals(blockForm.getBlockType())) {
            blockColor = "#6ED0E4";
        } else if ("circuit".equals(blockForm.getBlockType())) {
            blockColor = "#95B537";
        }
        this.blockButtonView.setBackgroundColor(Color.parseColor(blockColor));

        Integer selectedBlockIndex = (Integer) data.get("selectedBlockIndex");
        Integer blockIndex = (Integer) data.get("blockIndex");
        // Both indices must be present and equal. Comparing intValue instead of the Integer
        // objects avoids an identity check, which can be false for equal boxed values outside the
        // small cached range.
        boolean isSelectedBlock = selectedBlockIndex != null && blockIndex != null && selectedBlockIndex.intValue() == blockIndex.intValue();
        this.setBackgroundColor(getResources().getColor(isSelectedBlock ? R.color.edit_block_selected_color : android.R.color.white));
    }
}
