/*
 * Binds one exercise header from the setData map: "userWorkoutBlockExercise" gives the name,
 * "userWorkoutBlock" the summary line, and "expanded" the caret's angle. The caret is tinted once
 * when the layout is built. The item button's listener sends the map's "tap" action, type and
 * value to the selection delegate.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Collapsible section header of a logged exercise: exercise name, its block's summary and a caret
 * showing whether the section is open. A tap sends the header's "tap" selection.
 */
public class UserWorkoutBlockExerciseHeaderView extends ItemView {
    private static final String TAG = UserWorkoutBlockExerciseHeaderView.class.getSimpleName();

    @PIView private TextView nameTextView;
    @PIView private TextView blockTextView;
    @PIView private ImageView caretImageView;

    public UserWorkoutBlockExerciseHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_block_exercise_header);
    }

    /**
     * Tints the caret with R.color.accessory_color through a colour filter, applied once at layout
     * setup and not on each setData.
     */
    @PIMethod private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The map is read when the click happens, so a recycled header sends the tap of
                // the data it currently shows.
                Map tap = (Map) data.get("tap");
                notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
            }
        });
    }

    @Override public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        UserWorkoutBlock block = (UserWorkoutBlock) data.get("userWorkoutBlock");
        UserWorkoutBlockExercise exercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");

        this.nameTextView.setText(exercise.getName());

        String summary = block.blockSummary();
        this.blockTextView.setText(summary);
        // Visibility is set both ways because a reused header may still carry the state of a
        // previous exercise; an empty summary collapses the line.
        this.blockTextView.setVisibility(summary.length() > 0 ? View.VISIBLE : View.GONE);

        Boolean expanded = (Boolean) data.get("expanded");
        // The null check comes before unboxing: null and false give 0 degrees, and true gives 90.
        this.caretImageView.setRotation(expanded != null && expanded ? 90f : 0f);
    }
}
