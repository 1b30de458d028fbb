/*
 * Builds the plan start row's workout spinner and maps the chosen entry back to a plan workout id.
 * While the layout is inflated, the setup method walks the plan's weeks, then days, then workouts
 * in order, adding one label and one id per workout to two parallel lists. Spinner position i and
 * workoutIds index i therefore name the same workout. The plan is stored before inflating because
 * the setup reads it.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Plan start row to choose the workout the plan starts with, listed in plan order as
 * "Week 1, Day 2: name"; the plan's first workout is chosen until the user picks another.
 */
public class PlanStartWorkoutView extends LinearLayout {
    private static final String TAG = "PlanStartWorkoutView";

    @PIView
    private Spinner workoutSpinnerView;

    private Plan plan;
    /**
     * Parallel to the spinner labels: index i holds the id of the workout shown at spinner
     * position i.
     */
    private List<Long> workoutIds = new ArrayList<>();

    public PlanStartWorkoutView(Context context, Plan plan) {
        super(context);
        this.plan = plan;
        PowerInflater.inflate(this, context, R.layout.view_plan_start_workout);
    }

    @PIMethod
    private void setupWorkoutSpinnerView(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        List<List<List<PlanWorkout>>> weeks = plan.getWeeks();
        for (int week = 0; week < weeks.size(); week++) {
            for (int day = 0; day < weeks.get(week).size(); day++) {
                for (PlanWorkout planWorkout : weeks.get(week).get(day)) {
                    // week and day are 0-based here, so the second day of the first week reads
                    // "Week 1, Day 2". A day with two workouts gives two entries with the same
                    // prefix.
                    labels.add("Week " + (week + 1) + ", Day " + (day + 1) + ": " + planWorkout.getName());
                    workoutIds.add(planWorkout.getPlanWorkoutId());
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Null only for a plan without workouts.
     */
    public Long getSelectedWorkoutId() {
        int position = workoutSpinnerView.getSelectedItemPosition();
        // A position outside the list, such as -1 when nothing is selected, falls back to the
        // first workout.
        if (position < 0 || position >= workoutIds.size()) {
            return workoutIds.isEmpty() ? null : workoutIds.get(0);
        }
        return workoutIds.get(position);
    }
}
