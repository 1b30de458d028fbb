/*
 * Reminder opt-in row with a single checkbox. Its checked state is copied into selection, which
 * callers read through getSelection, and no other object is notified. The plan passed to the first
 * constructor is not used.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class PlanStartReminderView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "PlanStartReminderView";
    /**
     * Starts false and changes only through onCheckedChanged.
     */
    protected Boolean selection = false;

    public PlanStartReminderView(Context context, Plan _workoutPlan) {
        super(context);
        setupUI(context);
    }

    public PlanStartReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartReminderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reminder);
    }

    @PIMethod
    private void setupCheckboxView(TypefacedCheckBox textCheckboxView) {
        // This view receives the checkbox's changes so selection stays in step with the box.
        textCheckboxView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selection = isChecked;
    }

    /**
     * Returns the last checked state of the checkbox, or false if it has never changed.
     */
    public Boolean getSelection() {
        return selection;
    }

}
