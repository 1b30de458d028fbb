package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Row of a plan's workout list: the day label (e.g. "Day 2c: ") followed by the workout name.
 */
public class PlanWorkoutCellView extends LinearLayout {
    private static final String TAG = "PlanWorkoutCellView";

    @PIView
    private TextView dayLabelView;
    @PIView
    private TextView nameLabelView;

    public PlanWorkoutCellView(Context context) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_cell);
    }

    /**
     * Both values are shown as given, so the caller supplies the separator at the end of the day
     * label.
     */
    public void setText(String dayLabel, String workoutName) {
        dayLabelView.setText(dayLabel);
        nameLabelView.setText(workoutName);
    }
}
