/*
 * Shows one workout's summary text in a single label. setUserWorkout stores the workout and writes
 * its workoutSummary straight into the label; nothing refreshes it later, so a changed workout
 * needs another setUserWorkout call.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.UserWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

public class UserWorkoutSummaryView extends FrameLayout {

    private final static String TAG = UserWorkoutSummaryView.class.getSimpleName();

    private UserWorkout userWorkout;

    @PIView
    private TypefacedTextView textLabelView;

    /**
     * setupUI runs here, in the only constructor, so the label is inflated before setUserWorkout
     * can write to it.
     */
    public UserWorkoutSummaryView(final Context context) {
        super(context);

        this.setupUI(context);
    }

    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_summary);
    }

    public void setUserWorkout(final UserWorkout userWorkout) {
        this.userWorkout = userWorkout;
        this.updateUi();
    }

    /**
     * *************************************************************************
     * UI
     * *************************************************************************
     */

    @PIMethod
    private void setupTextLabelView(final TextView textLabelView) {
    }

    private void updateUi() {
        // workoutSummary is recomputed on each call from the stored workout, which setUserWorkout
        // sets just before.
        this.textLabelView.setText(this.userWorkout.workoutSummary());
    }

}
