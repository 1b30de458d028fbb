/*
 * Builds the scoring text for a workout as HTML lines joined with <br/>. The total time is always
 * included; when a score type is set, an RX or SCALED label and up to two score rows follow. Row
 * names come from the score type split on underscores, with any "time" piece dropped. The i-th
 * remaining piece labels the i-th value, read from the workout's scoreValueOne and scoreValueTwo
 * fields. The static shouldShow lets a caller decide from a workout whether this cell is needed.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.MathUtils;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UserWorkoutScoringCellView extends ItemView {

    private final static String TAG = UserWorkoutScoringCellView.class.getSimpleName();

    @PIView
    private TextView textLabelView;

    public UserWorkoutScoringCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, final MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_scoring_cell);
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);
        this.updateUi();
    }

    /**
     * *************************************************************************
     * MAIN UI
     * *************************************************************************
     */

    private void updateUi() {

        UserWorkout userWorkout = (UserWorkout) this.data.get("userWorkout");

        List<String> scoringComponents = new ArrayList<String>();

        // The total time is treated as seconds and multiplied to milliseconds for the timer
        // formatter.
        String timeDisplay = DateUtils.getTimerTime(userWorkout.getTotalTime() * 1000L);
        scoringComponents.add("<b>Time</b>: " + timeDisplay);

        if (userWorkout.getScoreType() != null) {

            String scoringLabel = userWorkout.getRx() ? "RX" : "SCALED";

            scoringComponents.add("<b>Scoring</b>: " + scoringLabel);

            // Example: "time_reps_volume" splits to [time, reps, volume], and filtering leaves
            // [reps, volume]. That gives a Reps row from scoreValueOne and a Load row from
            // scoreValueTwo. Only pieces exactly equal to "time" are removed.
            List<String> keyPieces =  Arrays.asList(userWorkout.getScoreType().split("_"));
            keyPieces = new ArrayList<String>(Collections2.filter(keyPieces, new Predicate<String>() {
                @Override
                public boolean apply(String input) { return !input.equals("time");}
            }));

            String[] scoreKeys = { "scoreValueOne", "scoreValueTwo" };
            for (int i = 0; i < keyPieces.size(); i++) {
                // When more than two pieces remain, only the first two get rows, one for each
                // score key.
                if (i >= 2) {
                    break;
                }

                String keyPiece = keyPieces.get(i);

                // Volume is displayed as load
                keyPiece = keyPiece.equals("volume") ? "load" : keyPiece;
                String formatted = StringUtils.capitalize(keyPiece);

                // The cast needs the stored value to be a Double or null, and null is shown as 0.
                Double value = (Double) userWorkout.get(scoreKeys[i]);
                value = value != null ? value : 0;

                // Groups thousands and shows up to five decimals with no trailing zeros, so 1234.5
                // prints as 1,234.5 and 10.0 as 10.
                DecimalFormat format = new DecimalFormat("#,###,###.#####");

                String row = "<b>" + formatted + "</b>: " + format.format(value);
                scoringComponents.add(row);
            }
        }

        this.textLabelView.setText(Html.fromHtml(StringUtils.join(scoringComponents, "<br/>")));

    }

    public static Boolean shouldShow(UserWorkout userWorkout, Boolean statsEnabled) {
        // The cell is shown for a non-blank score type, or for a positive time limit while stats
        // are off. statsEnabled is unboxed only when the score type is blank, and then it must not
        // be null.
        return StringUtils.isNotBlank(userWorkout.getScoreType()) || (MathUtils.isPositiveNumber(userWorkout.getTimeLimit()) && !statsEnabled);
    }

}
