/*
 * Shows how a plan workout is scored and its time limit as one HTML block with bold labels.
 * setData hands the row map to ItemView and then rebuilds the text from its planWorkout entry. The
 * static shouldShow applies the conditions for the same two lines, so a caller can leave the cell
 * out when neither line would appear.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.MathUtils;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlanWorkoutScoringCellView extends ItemView {

    private static final String TAG = "PlanWorkoutScoringCellView";

    @PIView
    private TextView textLabelView;

    public PlanWorkoutScoringCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }


    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_scoring_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        // The map must hold a PlanWorkout under planWorkout, or the getters below throw.
        PlanWorkout planWorkout = (PlanWorkout) data.get("planWorkout");

        List<String> lines = new ArrayList<String>();

        if (planWorkout.getScoreType() != null) {
            // The score type is a list joined by underscores. Each part is renamed and
            // capitalized, so volume_reps becomes "Load, Reps". Copying the transformed collection
            // into an ArrayList applies the function once, up front.
            List<String> scoreTypes = Arrays.asList(planWorkout.getScoreType().split("_"));
            scoreTypes = new ArrayList<String>(Collections2.transform(scoreTypes, new Function<String, String>() {
                @Override
                public String apply(String item) {
                    item = item.equals("volume") ? "load" : item;
                    return StringUtils.capitalize(item);
                }
            }));
            lines.add("<b>Scoring</b>: " + StringUtils.join(scoreTypes, ", "));
        }

        // A limit is shown only when it is positive. It is taken as seconds and multiplied by 1000
        // for the millisecond timer formatter, so 90 becomes 90000.
        if (MathUtils.isPositiveNumber(planWorkout.getTimeLimit())) {
            lines.add("<b>Time Limit</b>: " + DateUtils.getTimerTime(planWorkout.getTimeLimit().longValue() * 1000L));
        }

        // The lines are joined with HTML line breaks, and with no lines the label gets empty text.
        textLabelView.setText(Html.fromHtml(StringUtils.join(lines, "<br/>")));
    }

    /**
     * Returns true when the score type is not blank or the time limit is positive.
     */
    public static Boolean shouldShow(PlanWorkout planWorkout) {
        if (StringUtils.isNotBlank(planWorkout.getScoreType())) {
            return true;
        }
        return MathUtils.isPositiveNumber(planWorkout.getTimeLimit());
    }
}
