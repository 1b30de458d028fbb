/*
 * Checkbox row for choosing a user plan. Its label is the plan name followed by that user plan's
 * workout days in short form, for example "Starter - M, W, F". Only the four-argument constructor
 * stores the user plan, the workout plan and the selection delegate. It does so before setupUI
 * because inflation runs setupCheckboxView, which reads them. Each check change records the state
 * in selection and reports a "toggle" of this user plan's id to the delegate.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserPlan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;
import com.google.common.base.Joiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanStartPlanView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PlanStartPlanView";
    protected Boolean selection = false;

    /**
     * Holding the delegate weakly keeps this view from keeping it alive. getSelectionDelegate can
     * therefore return null.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    private UserPlan userPlan;
    private Plan workoutPlan;

    public PlanStartPlanView(Context context, UserPlan _userPlan, Plan _workoutPlan, ScreenDataSourceAdapter.SelectionDelegate _selectionDelegate) {
        super(context);
        selectionDelegateRef = new WeakReference<>(_selectionDelegate);
        userPlan = _userPlan;
        workoutPlan = _workoutPlan;
        // Must run after the fields above are set, because the checkbox setup during inflation
        // reads userPlan and workoutPlan.
        setupUI(context);
    }

    public PlanStartPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartPlanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_plan);
    }

    @PIMethod
    private void setupCheckboxView(TypefacedCheckBox textCheckboxView) {
        // Registers this view as the checkbox listener so onCheckedChanged receives every toggle.
        textCheckboxView.setOnCheckedChangeListener(this);

        String workoutDays = workoutDaysForUserPlan(userPlan);
        textCheckboxView.setText(workoutPlan.getName() + " - " + workoutDays);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selection = isChecked;

        if (getSelectionDelegate() != null) {
            // The event is sent for both checking and unchecking and does not carry the new state.
            // Only the selection field keeps that state.
            getSelectionDelegate().selected("toggle", "plan", userPlan.getUserPlanId() + "");
        }
    }

    protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef.get();
    }

    private String workoutDaysForUserPlan(UserPlan userPlan) {
        // Keys are lowercase full weekday names. Any other spelling finds no entry and is dropped.
        Map<String, String> workoutDayLabels = new HashMap<String, String>() {{
            put("monday", "M");
            put("tuesday", "T");
            put("wednesday", "W");
            put("thursday", "Th");
            put("friday", "F");
            put("saturday", "Sa");
            put("sunday", "Su");
        }};

        List<String> labels = new ArrayList<>();
        // Labels follow the order of getWorkoutDays, not weekday order. For example, ["friday",
        // "monday", "Holiday"] gives "F, M", and an empty list joins to "".
        for (String workoutDay : userPlan.getWorkoutDays()) {
            if (workoutDayLabels.get(workoutDay) != null) {
                labels.add(workoutDayLabels.get(workoutDay));
            }
        }

        return Joiner.on(", ").join(labels);
    }

}
