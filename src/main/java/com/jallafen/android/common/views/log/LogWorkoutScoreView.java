/*
 * Turns the workout form's score type into up to two labelled number fields, an Rx switch and an
 * optional time-limit label, and reports user edits to a weakly held message delegate.
 * setWorkoutForm refreshes every control from the form with isUpdating set, so the listeners stay
 * silent for its own changes. ScoreWatcher and the switch listener then post each user edit
 * through postValue. The view never writes to the form itself; values reach it only through the
 * delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.TextSwitchView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Score entry of a scored workout. The form's score type ("time_reps_volume" etc.) names up to two
 * values besides the time; each gets a number field bound to scoreValueOne / scoreValueTwo, and a
 * switch tells Rx from scaled. Edits are posted to the message delegate as "updatedNumberValue" /
 * "updatedToggleValue" with the form's field name and the new value.
 */
public class LogWorkoutScoreView extends LinearLayout {
    private static final String TAG = LogWorkoutScoreView.class.getSimpleName();

    /**
     * Indexed by ScoreWatcher's index: field 0 posts as scoreValueOne and field 1 as
     * scoreValueTwo.
     */
    private static final String[] SCORE_PROPS = {"scoreValueOne", "scoreValueTwo"};

    @PIView private View scoreOneWrapperView;
    @PIView private TextView scoreOneLabelView;
    @PIView private DSEditText scoreOneFieldView;
    @PIView private View scoreTwoWrapperView;
    @PIView private TextView scoreTwoLabelView;
    @PIView private DSEditText scoreTwoFieldView;
    @PIView private TextSwitchView rxSwitchView;
    @PIView private TextView timeLimitLabelView;

    /**
     * Starts as an empty reference, so postValue can run before setMessageDelegate and simply drop
     * the edit. Being weak, it does not keep the delegate alive.
     */
    private WeakReference<MessageDelegate> messageDelegateRef = new WeakReference<MessageDelegate>(null);
    private boolean isUpdating = false;

    public LogWorkoutScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_log_workout_score);

        // The watchers are attached once here. Because they check isUpdating, setInputText calls
        // from setWorkoutForm are not reported back as edits.
        scoreOneFieldView.setAsDecimal();
        scoreTwoFieldView.setAsDecimal();
        scoreOneFieldView.addTextChangedListener(new ScoreWatcher(0));
        scoreTwoFieldView.addTextChangedListener(new ScoreWatcher(1));

        rxSwitchView.setText(context.getString(R.string.rx));
        rxSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isUpdating) return;
                postValue("updatedToggleValue", "isRx", isChecked);
            }
        });
    }

    public void setMessageDelegate(MessageDelegate messageDelegate) {
        messageDelegateRef = new WeakReference<MessageDelegate>(messageDelegate);
    }

    public void setWorkoutForm(UserWorkoutFormObject workoutForm) {
        isUpdating = true;

        // "time" is shown by the timers, so only the other pieces are entered here.
        List<String> pieces = new ArrayList<String>();
        if (workoutForm.getScoreType() != null) {
            // Example: "time_reps_volume" splits into time, reps and volume. Time is dropped, so
            // field one is labelled Reps and field two Load. Empty pieces from doubled or trailing
            // underscores are skipped too.
            for (String piece : Arrays.asList(workoutForm.getScoreType().split("_"))) {
                if (piece.length() > 0 && !piece.equals("time")) pieces.add(piece);
            }
        }

        Double[] values = {workoutForm.getScoreValueOne(), workoutForm.getScoreValueTwo()};
        View[] wrappers = {scoreOneWrapperView, scoreTwoWrapperView};
        TextView[] labels = {scoreOneLabelView, scoreTwoLabelView};
        DSEditText[] fields = {scoreOneFieldView, scoreTwoFieldView};

        for (int i = 0; i < 2; i++) {
            // Pieces past the second are ignored, and a slot with no piece hides its wrapper with
            // GONE so it takes no space.
            if (i >= pieces.size()) {
                wrappers[i].setVisibility(View.GONE);
                continue;
            }

            wrappers[i].setVisibility(View.VISIBLE);
            String piece = pieces.get(i).equals("volume") ? "Load" : StringUtils.capitalize(pieces.get(i));
            labels[i].setText(piece);

            // The field is left alone while it already holds the same number, so typing is not
            // disturbed by refreshes.
            String text = values[i] == null ? "" : formatValue(values[i]);
            Double shown = NumberUtils.toDouble(fields[i].getInputText(), -1);
            // For a null value, the field is cleared only if it still holds text; otherwise it is
            // rewritten only when its parsed number differs. Example: a value of 5.0 with "5.0"
            // typed parses equal, so the text stays. Text that cannot be parsed reads as -1 and is
            // replaced.
            if (values[i] == null ? fields[i].getInputText().length() > 0 : shown.doubleValue() != values[i].doubleValue()) {
                fields[i].setInputText(text);
            }
        }

        // A null Rx flag is shown as checked, the same as true.
        rxSwitchView.setChecked(workoutForm.getRx() == null || workoutForm.getRx());

        Long timeLimit = workoutForm.getTimeLimit();
        if (timeLimit != null && timeLimit > 0) {
            // The limit is multiplied by 1000 before formatting, so a limit of 600 is passed to
            // getTimerTime as 600000.
            timeLimitLabelView.setText(getContext().getString(R.string.time_limit) + ": " + DateUtils.getTimerTime(timeLimit * 1000L));
            timeLimitLabelView.setVisibility(View.VISIBLE);
        } else {
            timeLimitLabelView.setVisibility(View.GONE);
        }

        isUpdating = false;
    }

    private String formatValue(Double value) {
        // Example: 12.0 becomes "12" and 12.5 stays "12.5". Infinities skip the long conversion,
        // and NaN fails the floor test, so it prints as "NaN".
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return "" + value.longValue();
        }
        return "" + value;
    }

    private void postValue(String message, String propName, Object newValue) {
        MessageDelegate delegate = messageDelegateRef.get();
        // With no live delegate the edit is dropped; nothing is kept for later.
        if (delegate == null) return;

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("propName", propName);
        data.put("newValue", newValue);
        delegate.handleMessage(message, data);
    }

    private class ScoreWatcher implements TextWatcher {
        private final int index;

        ScoreWatcher(int index) {
            this.index = index;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable s) {
            if (isUpdating) return;

            // An emptied field clears the score value.
            String text = s.toString().trim();
            // Example: "7.5" posts 7.5, a blank field posts null, and text that does not parse,
            // such as ".", posts 0 rather than being ignored.
            Double value = text.length() > 0 ? NumberUtils.toDouble(text, 0) : null;
            postValue("updatedNumberValue", SCORE_PROPS[index], value);
        }
    }
}
