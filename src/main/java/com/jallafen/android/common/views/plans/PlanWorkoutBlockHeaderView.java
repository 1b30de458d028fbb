/*
 * Header row for one plan block: it labels the block with its capitalised type behind an expand
 * marker, shows the block summary only when it is non-empty, and forwards taps from its button as
 * the stored map's "tap" action to the selection delegate.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

/**
 * Section header of one block of a plan workout: the block's type, with a marker that points down
 * while the section is expanded, and its summary. A tap sends the header's "tap" action, which toggles
 * the section.
 */
public class PlanWorkoutBlockHeaderView extends ItemView {
    private static final String TAG = "PlanWorkoutBlockHeaderView";

    @PIView
    private TextView nameLabelView;
    @PIView
    private TextView summaryLabelView;

    public PlanWorkoutBlockHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_block_header);
    }

    @PIMethod
    private void setupItemButtonView(Button buttonView) {
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before a map is stored, or with no "tap" entry, does nothing.
                if (data == null) return;

                Map tapAction = (Map) data.get("tap");
                if (tapAction == null) return;

                notifySelectionDelegate((String) tapAction.get("action"), (String) tapAction.get("type"), (String) tapAction.get("value"));
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        PlanWorkoutBlock block = (PlanWorkoutBlock) data.get("planWorkoutBlock");
        Boolean expanded = (Boolean) data.get("expanded");

        // A block type such as "superset" reads "Superset"; a plain block reads "Exercises".
        String blockType = StringUtils.stringSanitize(block.getBlockType());
        // Only the first letter changes; the rest of the type is kept as given, and an empty type
        // after sanitizing falls back to "Exercises".
        String name = blockType.length() > 0 ? blockType.substring(0, 1).toUpperCase() + blockType.substring(1) : "Exercises";
        // A missing "expanded" flag counts as expanded and gets the down-pointing marker; only an
        // explicit false gives the right-pointing one.
        nameLabelView.setText((expanded == null || expanded ? "\u25BE " : "\u25B8 ") + name);

        // blockSummary must return non-null text, since its length is read below.
        String summary = block.blockSummary();
        summaryLabelView.setText(summary);
        // An empty summary hides the label, so the header takes no space for a blank line.
        summaryLabelView.setVisibility(summary.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
