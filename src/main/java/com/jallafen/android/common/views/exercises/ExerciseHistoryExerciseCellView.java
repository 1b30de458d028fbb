/*
 * Fills the header row of an exercise history from the row's data map. The "exercise" entry gives
 * the name and thumbnail, and the size of the "userWorkoutBlockExercises" list gives the logged
 * count. setupUI inflates the layout that binds the three views. setData passes the map to
 * ItemView first, then sets the texts and starts the image load.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Summary row at the top of an exercise history: the exercise's image and name, and how many
 * logged workouts the history holds.
 */
public class ExerciseHistoryExerciseCellView extends ItemView {
    private static final String TAG = ExerciseHistoryExerciseCellView.class.getSimpleName();

    @PIView private AsyncImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;

    public ExerciseHistoryExerciseCellView(Context context,
                                           ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                           MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_exercise_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The map and its "exercise" entry must be present. A missing list is allowed and counts
        // as zero.
        Exercise exercise = (Exercise) data.get("exercise");
        List<UserWorkoutBlockExercise> userWorkoutBlockExercises = (List<UserWorkoutBlockExercise>) data.get("userWorkoutBlockExercises");

        nameTextView.setText(exercise.getName().trim());

        // For example, three history entries read "Logged in 3 workouts".
        int count = userWorkoutBlockExercises == null ? 0 : userWorkoutBlockExercises.size();
        // A count of one gives "Logged in 1 workout"; zero reads "Logged in 0 workouts".
        descriptionTextView.setText("Logged in " + count + (count == 1 ? " workout" : " workouts"));

        // A null or empty thumbnail falls back to the bundled small default image.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            mainImageView.setImage(exercise.getThumbnail());
        } else {
            mainImageView.setImage(R.drawable.default_image_sm);
        }
        // Both branches only set the source. The resize, placeholder and error image apply to
        // either one, and load starts the fetch. The dimensions are read in pixels and cut to int.
        mainImageView.resize((int) getResources().getDimension(R.dimen.ex_item_image_width), (int) getResources().getDimension(R.dimen.ex_item_image_height))
                .setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm)
                .load();
    }
}
