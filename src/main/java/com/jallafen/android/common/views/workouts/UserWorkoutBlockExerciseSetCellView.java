/*
 * Draws one set row inside an exercise of a workout block. setData pulls the block, the set and a
 * separator flag from the map, then updateMainUi writes the set summary, the points text, the
 * record tint and a background chosen by block type. setupUI hides the points label and the record
 * icon, and nothing in this class shows them again, though their text and tint are still kept
 * current. Each setData rewrites every part, so a reused cell carries no text from its previous
 * data.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutBlockExerciseSetCellView extends ItemView {

    private final static String TAG = UserWorkoutBlockExerciseSetCellView.class.getSimpleName();

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet;
    private Boolean shouldShowSeparator;

    @PIView
    private TextView pointsLabelView;
    @PIView
    private TextView summaryLabelView;
    @PIView
    private ImageView recordImageView;
    @PIView
    private View separatorView;

    public UserWorkoutBlockExerciseSetCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_set_cell);

        this.pointsLabelView.setVisibility(View.INVISIBLE);
        this.recordImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);
        this.userWorkoutBlock = (UserWorkoutBlock) data.get("userWorkoutBlock");
        this.userWorkoutBlockExerciseSet = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");
        // This value is unboxed in updateMainUi, so the map must carry a non-null Boolean under
        // this key.
        this.shouldShowSeparator = (Boolean) data.get("shouldShowSeparator");
        this.updateMainUi();
    }

    /**
     * *************************************************************************
     * MAIN UI
     * *************************************************************************
     */

    private void updateMainUi() {
        // INVISIBLE rather than GONE keeps the separator's space, so rows are the same height
        // whether it shows or not.
        this.separatorView.setVisibility(shouldShowSeparator ? View.VISIBLE : View.INVISIBLE);

        this.summaryLabelView.setText(this.userWorkoutBlockExerciseSet.setSummary());

        // The points summary is wrapped as "(+N)", so a summary of 12 reads "(+12)".
        this.pointsLabelView.setText("(+" + this.userWorkoutBlockExerciseSet.pointsSummary() + ")");

        this.updateRecordUi();
        this.updateBlockTypeUi();
    }

    private void updateRecordUi() {
        // The site record is checked before the personal record, so a set that is both gets the
        // site colour. With neither, no new tint is applied.
        this.recordImageView.setVisibility(View.INVISIBLE);

        if (this.userWorkoutBlockExerciseSet.getSr()) {
            this.recordImageView.setColorFilter(this.getResources().getColor(R.color.star_record_site_color));
        } else if (this.userWorkoutBlockExerciseSet.getPr()) {
            this.recordImageView.setColorFilter(this.getResources().getColor(R.color.star_record_personal_color));
        }
    }

    private void updateBlockTypeUi() {
        int superSetBackgroundColor = Color.parseColor("#E9FAFD");
        int circuitBackgroundColor = Color.parseColor("#F8FDE9");
        int defaultBackgroundColor = Color.parseColor("#FFFFFF");

        // superset and circuit each get a fixed tint, and any other type, including a different
        // letter case, gets the default. equals is called on getBlockType, so the block type must
        // not be null.
        int color = this.userWorkoutBlock.getBlockType().equals("superset") ? superSetBackgroundColor : (this.userWorkoutBlock.getBlockType().equals("circuit") ? circuitBackgroundColor : defaultBackgroundColor);

        this.setBackgroundColor(color);
    }
}
