/*
 * Fills one exercise row from the data map's plan block, block exercise, optional fetched exercise
 * and a flag telling whether the workout has special blocks. setData picks the name, preferring
 * the block exercise's own name over the fetched exercise's, builds the alternates line and
 * chooses the thumbnail. It then calls updateBlockUi, which tints the row by block type and sets
 * the left bracket's margins from the block's FIRST/LAST states. Taps go through the button
 * listener set up at inflation, which reads "tap" from the stored map at click time.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * One exercise of a plan workout block: thumbnail, name, the prescribed sets and any alternate
 * exercises. When the workout has special blocks, a bracket at the left joins the exercises of one
 * block, starting at its first exercise and ending at its last. A tap sends the row's "tap" action.
 */
public class PlanWorkoutBlockExerciseCellView extends ItemView {
    private static final String TAG = "PlanWorkoutBlockExerciseCellView";

    @PIView
    private View blockBracketView;
    @PIView
    private AsyncImageView mainImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView descriptionTextView;
    @PIView
    private TextView alternatesTextView;

    public PlanWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_block_exercise_cell);
    }

    /**
     * Inflation calls this for the caret view, tinting it with the accessory colour.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the stored map and its "tap" entry may be absent at click time; the click
                // then does nothing.
                if (data == null) return;

                Map tapAction = (Map) data.get("tap");
                if (tapAction == null) return;

                // The three strings go to the selection delegate as they are; any of them is null
                // if the tap map lacks it.
                notifySelectionDelegate((String) tapAction.get("action"), (String) tapAction.get("type"), (String) tapAction.get("value"));
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // All four values are cast from the map; block and blockExercise must be present since
        // they are dereferenced below, while exercise and the flag may be null.
        PlanWorkoutBlock block = (PlanWorkoutBlock) data.get("planWorkoutBlock");
        PlanWorkoutBlockExercise blockExercise = (PlanWorkoutBlockExercise) data.get("planWorkoutBlockExercise");
        // The exercise is null when its details could not be fetched; the plan's own name is shown
        // then.
        Exercise exercise = (Exercise) data.get("exercise");
        Boolean hasSpecialBlocks = (Boolean) data.get("planWorkoutHasSpecialBlocks");

        // The block exercise's own name wins when non-empty, then the exercise's name, then empty
        // text, and the result is trimmed; e.g. "" and "Squat " give "Squat".
        String name = StringUtils.stringNotNullOrEmpty(blockExercise.getName()) ? blockExercise.getName() : (exercise != null ? exercise.getName() : "");
        nameTextView.setText(name.trim());
        descriptionTextView.setText(blockExercise.exerciseSummary());

        List<String> alternates = new ArrayList<>();
        for (AltExercise altExercise : blockExercise.getAlternateExercises()) {
            // Each alternate shows its label if it has one, otherwise its sanitized name.
            alternates.add(StringUtils.stringNotNullOrEmpty(altExercise.getLabel()) ? altExercise.getLabel() : StringUtils.stringSanitize(altExercise.getName()));
        }
        // The text is always built but hidden below when there are no alternates, so a bare
        // "Alternates: " line is not shown.
        alternatesTextView.setText("Alternates: " + StringUtils.join(alternates, ", "));
        alternatesTextView.setVisibility(alternates.isEmpty() ? View.GONE : View.VISIBLE);

        // Without exercise details there is no thumbnail, so the bundled small default image is
        // used.
        String thumbnail = exercise != null ? exercise.getThumbnail() : null;
        if (StringUtils.stringNotNullOrEmpty(thumbnail)) {
            mainImageView.setImage(thumbnail);
        } else {
            mainImageView.setImage(R.drawable.default_image_sm);
        }
        // Whichever source was chosen is resized to the item image dimensions and gets the default
        // image as placeholder and error image.
        mainImageView.resize((int) getResources().getDimension(R.dimen.ex_item_image_width), (int) getResources().getDimension(R.dimen.ex_item_image_height))
                .setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm)
                .load();

        // A missing flag counts as false.
        updateBlockUi(block, blockExercise, hasSpecialBlocks != null && hasSpecialBlocks);
    }

    private void updateBlockUi(PlanWorkoutBlock block, PlanWorkoutBlockExercise blockExercise, boolean hasSpecialBlocks) {
        // Same colours as the logged workout's block rows: supersets blue, circuits green.
        String blockType = StringUtils.stringSanitize(block.getBlockType());
        // Any other type, including one that is empty after sanitizing, gives white.
        setBackgroundColor(Color.parseColor(blockType.equals("superset") ? "#E9FAFD" : (blockType.equals("circuit") ? "#F8FDE9" : "#FFFFFF")));

        // Without special blocks no bracket is drawn, whatever the block states are.
        if (!hasSpecialBlocks) {
            blockBracketView.setVisibility(View.GONE);
            return;
        }

        // The bracket leaves a gap above the block's first exercise and below its last.
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = block.blockStates(blockExercise);
        int gap = DeviceInfo.dip(8, getContext());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) blockBracketView.getLayoutParams();
        // An exercise that is both FIRST and LAST, a block of one, gets the gap at both ends; a
        // middle exercise gets none, so the brackets of neighbouring rows meet.
        params.topMargin = states.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST) ? gap : 0;
        params.bottomMargin = states.contains(PlanWorkoutBlockExercise.BlockCellState.LAST) ? gap : 0;
        // Setting the params back is what applies the changed margins to the view.
        blockBracketView.setLayoutParams(params);
        blockBracketView.setVisibility(View.VISIBLE);
    }
}
