package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Plan start row above the user's current plans, telling that starting this plan stops them
 * unless they are checked to be kept.
 */
public class PlanStartWarningView extends LinearLayout {
    private static final String TAG = "PlanStartWarningView";

    @PIView
    private TextView textLabelView;

    public PlanStartWarningView(Context context, Plan plan) {
        super(context);
        // This uses the same plain-text layout as the reps header row.
        PowerInflater.inflate(this, context, R.layout.view_plan_start_text);
        // %s takes the plan's name. The .other form of the term is used because several current
        // plans may be stopped.
        textLabelView.setText(Settings.getInstance().getI18n().format("Starting %s will stop your current %{workout plan.other}. Check the ones you want to keep.", plan.getName()));
    }
}
