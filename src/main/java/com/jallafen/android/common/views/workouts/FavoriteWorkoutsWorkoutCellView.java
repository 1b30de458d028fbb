/*
 * Row for one logged workout: setData hands the "userWorkout" entry to updateUi, which fills name,
 * summary and a square thumbnail, while the button listener set up at inflation forwards the
 * stored map's "tap" action, type and value to the selection delegate.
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
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

/**
 * Row of a logged workout to repeat (favorite or recent): name, date and set summary, image. A tap
 * sends the row's "tap" selection.
 */
public class FavoriteWorkoutsWorkoutCellView extends ItemView {
    private final static String TAG = FavoriteWorkoutsWorkoutCellView.class.getSimpleName();

    @PIView
    private TextView nameTextView;
    @PIView
    private TextView summaryTextView;
    @PIView
    private AsyncImageView mainImageView;

    public FavoriteWorkoutsWorkoutCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_favorite_workouts_workout_cell);
    }

    @PIMethod
    private void setupCaretImageView(final ImageView caretImageView) {
        // Tints the caret with the accessory colour when the layout is inflated.
        caretImageView.setColorFilter(this.getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(final Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map is read at click time, not when bound, so the latest setData decides the
                // selection; a "tap" entry is required.
                Map tap = (Map) FavoriteWorkoutsWorkoutCellView.this.data.get("tap");
                FavoriteWorkoutsWorkoutCellView.this.notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
            }
        });
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);
        // The "userWorkout" entry must be present and a UserWorkout, since updateUi reads from it
        // at once.
        this.updateUi((UserWorkout) data.get("userWorkout"));
    }

    private void updateUi(UserWorkout userWorkout) {
        this.nameTextView.setText(userWorkout.getName());
        this.summaryTextView.setText(userWorkout.workoutSummary());

        // The width dimension is used for both sides, so the thumbnail is resized to a square.
        int resizeDimension = (int) this.getResources().getDimension(R.dimen.ex_item_image_width);
        // Workouts without an image URL show the bundled small default image.
        if (StringUtils.stringNotNullOrEmpty(userWorkout.getImageUrl())) {
            this.mainImageView.setImage(userWorkout.getImageUrl());
        } else {
            this.mainImageView.setImage(R.drawable.default_image_sm);
        }
        // Only an error image is set, not a placeholder, so the default also replaces a URL that
        // fails to load.
        this.mainImageView.resize(resizeDimension, resizeDimension).setError(R.drawable.default_image_sm).load();
    }
}
