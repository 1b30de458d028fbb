/*
 * Plain row that inflates its layout and shows the data map's "instructions" string in one label,
 * after handing the map to the ItemView base class.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Shows a plan workout's instructions, read from "instructions".
 */
public class PlanWorkoutInstructionsCellView extends ItemView {
    private static final String TAG = "PlanWorkoutInstructionsCellView";

    @PIView
    private TextView instructionsLabelView;

    public PlanWorkoutInstructionsCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_instructions_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The value is cast to String, so the entry must be a string or absent; an absent entry
        // leaves the label empty.
        instructionsLabelView.setText((String) data.get("instructions"));
    }
}
