/*
 * Fills a block's header in the workout logger from the map given to setData. The
 * "workoutBlockForm" entry supplies both the summary text and the block type, which picks the
 * label's background colour. A tap on the label sends the action, type and value of the map's
 * "tap" entry to the selection delegate, so both paths read the same data map and need setData to
 * have run first.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Section header of a block in the workout logger, showing the block summary ("3 rds @ 1:00ea");
 * a block without a summary gets a thin divider only.
 */
public class LogWorkoutBlockHeaderView extends ItemView {
    private static final String TAG = LogWorkoutBlockHeaderView.class.getSimpleName();

    @PIView private TextView textLabelView;

    public LogWorkoutBlockHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
            MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_block_header);
    }

    /**
     * The "tap" map is read at click time, so the latest setData decides what is sent; its three
     * entries must be Strings or null for the casts to hold.
     */
    @PIMethod private void onClickTextLabelView() {
        Map tap = (Map) data.get("tap");
        notifySelectionDelegate((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
    }

    @Override public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        UserWorkoutBlockForm blockForm = (UserWorkoutBlockForm) data.get("workoutBlockForm");
        String summary = blockForm.blockSummary();

        // An empty summary hides the label and returns before the colour and text are touched.
        if (summary.length() < 1) {
            this.textLabelView.setVisibility(View.GONE);
            return;
        }

        // Same block colours as the exercise's about cell.
        String blockColor = "#BBBBBB";
        // Example: type "circuit" gives "#95B537", while null or any other type keeps the default;
        // calling equals on the literal tolerates a null type.
        if ("superset".equals(blockForm.getBlockType())) {
            blockColor = "#6ED0E4";
        } else if ("circuit".equals(blockForm.getBlockType())) {
            blockColor = "#95B537";
        }
        this.textLabelView.setBackgroundColor(Color.parseColor(blockColor));
        this.textLabelView.setText(summary);
        // The label is shown again here because a reused view may have been hidden by an earlier
        // empty summary.
        this.textLabelView.setVisibility(View.VISIBLE);
    }
}
