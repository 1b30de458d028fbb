/*
 * Shows one workout-type choice as a row with a title, a subtitle and an optional caret, and
 * reports taps on the row to the selection delegate. setupUI inflates the layout through
 * PowerInflater, which also ties the @PIView fields and @PIMethod setup methods to the inflated
 * views. setData stores the row map and refreshes the labels, and the button's click handler later
 * reads the same map's id entry.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogWorkoutTypesTypeCellView extends ItemView {

    private static final String TAG = "PlansPlanCellView";

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    @PIView
    private ImageView caretView;

    /**
     * The values a row can carry under its id key; the name of the tapped value is what goes to
     * the delegate.
     */
    public enum WorkoutTypeChoice {
        ScheduledWorkout,
        CustomWorkout,
        CurrentPlanWorkout,
        FavoriteWorkout,
        RecentWorkout
    }

    public LogWorkoutTypesTypeCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate, MessageDelegate messageDelegate) {
        super(context, delegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_types_type_cell);
    }

    @PIMethod
    private void setupCaretView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at click time, so the delegate gets the choice from the last map
                // passed to setData. Any other type under id makes the cast throw. Concatenating
                // with an empty string gives the enum's name, e.g. CustomWorkout, and a missing id
                // gives the text null.
                WorkoutTypeChoice userAction = (WorkoutTypeChoice) data.get("id");
                notifySelectionDelegate("view", "type", "" + userAction);
            }
        });
    }

    /**
     * The map is stored through ItemView first, because updateUi reads title, subtitle and
     * showArrow from it.
     */
    @Override
    public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        String name = (String) data.get("title");
        String description = (String) data.get("subtitle");
        Boolean showArrow = (Boolean) data.get("showArrow");

        nameTextView.setText(name);
        descriptionTextView.setText(description);

        // showArrow is unboxed here, so the map must hold a Boolean under that key. GONE rather
        // than INVISIBLE lets the text take the caret's space.
        if (showArrow) {
            caretView.setVisibility(View.VISIBLE);
        } else {
            caretView.setVisibility(View.GONE);
        }
    }
}
