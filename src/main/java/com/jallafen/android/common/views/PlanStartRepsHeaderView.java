/*
 * Shows one fixed instruction line above the rep max entries of the plan start screen. It inflates
 * the shared plain-text plan start layout and fills its label with a sentence passed through the
 * app's i18n formatter, which receives the "%{workout plan.one}" placeholder.
 */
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
 * Plan start row above the rep max entries, telling what to enter in them.
 */
public class PlanStartRepsHeaderView extends LinearLayout {
    private static final String TAG = "PlanStartRepsHeaderView";

    @PIView
    private TextView textLabelView;

    public PlanStartRepsHeaderView(Context context, Plan plan) {
        super(context);
        // textLabelView is bound by this inflate call, so the text can only be set after it.
        PowerInflater.inflate(this, context, R.layout.view_plan_start_text);
        textLabelView.setText(Settings.getInstance().getI18n().format("Enter the most weight you can lift for each exercise and number of reps below. The weights of this %{workout plan.one} are worked out from them."));
    }
}
