package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Define the view used to represent exercise set weight.
 */
public class LogExcerciseSetTileWeightView extends LogExcerciseSetTileView
        implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {


    @SuppressWarnings("unused")
    private static final String TAG = LogExcerciseSetTileWeightView.class.getSimpleName();


    /**
     * Define the view used to gather the weight for the set.
     */
    @PIView private DSEditText weightFieldView;


    /**
     * Define the view used to modify the weight.
     */
    @PIView private ImageButton minusButtonView;


    /**
     * Define the view used to modify the weight.
     */
    @PIView private ImageButton plusButtonView;


    /**
     * Define the debouncer to use to time out focus change events.
     */
    private Handler debouncer = new Handler();


    /**
     * Define a new instance of the exercise form tile.
     * @param context The context to use.
     */
    public LogExcerciseSetTileWeightView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }


    @Override
    protected void setupUI(Context context) {

        // Attach the content view from the layout
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_weight);

    }


    @PIMethod
    private void setupWeightFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
        fieldView.setAsDecimal();
    }


    /**
     * Define the state of the minus button view.
     *
     * @param buttonView The button view to modify the state of.
     */
    @PIMethod
    private void setupMinusButtonView(ImageButton buttonView) {

        Drawable drawable = buttonView.getDrawable();
        if(drawable != null) {
            // The icon is tinted through the button's drawable; a button without an image is left
            // untinted.
            drawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }

        // A long press goes to onButtonLongPress, which steps ten increments, while a short tap
        // steps one.
        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Double increment = MetricConversionStrategy.getWeightIncrementValue();
                // The weight never drops below zero: with a weight of 2.5 and an increment of 5,
                // the result is 0, not -2.5.
                Double weight = Math.max(setForm.getWeight() - increment, 0);
                setForm.setWeight(weight);

                populateField();

                // The selection delegate is notified after the field is refreshed, so listeners
                // see the form and the field in step.
                notifySelectionDelegate("updated", "field", "");

            }
        });

    }


    /**
     * Define the state of the plus button view.
     *
     * @param buttonView The button view to modify the state of.
     */
    @PIMethod
    private void setupPlusButtonView(ImageButton buttonView) {

        Drawable drawable = buttonView.getDrawable();
        if(drawable != null) {
            drawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }

        buttonView.setOnTouchListener(new LongPressGestureRecognizer(this));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Double increment = MetricConversionStrategy.getWeightIncrementValue();
                Double weight = setForm.getWeight() + increment;
                setForm.setWeight(weight);

                populateField();

                notifySelectionDelegate("updated", "field", "");

            }
        });

    }


    @Override
    public void onButtonLongPress(View view) {

        Double increment = MetricConversionStrategy.getWeightIncrementValue();

        if(view == minusButtonView) {
            // A long press steps ten increments at once; with an increment of 2.5, a weight of 20
            // drops to 0 rather than -5.
            Double weight = Math.max(setForm.getWeight() - (increment * 10.0d), 0);
            setForm.setWeight(weight);
        } else {
            // Any view other than the minus button counts as plus, so only these two buttons
            // should use this recogniser.
            setForm.setWeight(setForm.getWeight() + (increment * 10.0d));
        }

        populateField();
        notifySelectionDelegate("updated", "field", "");

    }



    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {

        /*
         * Delay the handling of focus events so that only the settled focus state
         * is handled by the debounced handler.
         */
        debouncer.removeCallbacksAndMessages(null);
        // Each focus change cancels the pending one, so a focus change that reverses within 150 ms
        // produces no update at all.
        debouncer.postDelayed(new Runnable() {
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150L);

    }


    /**
     * Handle debounced focus changes.  This update is stable and has not been in flux.
     *
     * @param v           The view that has changed focus state.
     * @param hasFocus    The new focus state.
     */
    private void onFocusChangeDebounced(View v, boolean hasFocus) {

        if( hasFocus) {
            return;
        }

        // Text that does not parse, including an empty field, gives -1; the form then keeps its
        // old weight, and the refresh below puts that weight back in the field.
        Double weight = NumberUtils.toDouble(StringUtils.stringSanitize(weightFieldView.getInputText()), -1);

        if(weight > -1) {
            // The typed number is in the display unit and is converted before it is stored, so the
            // form always holds the converted value.
            weight = MetricConversionStrategy.convertDisplayWeightNumber(weight);
            setForm.setWeight(weight);
        }

        // The delegate is told of an update even when nothing was parsed, so a blur always leads
        // to a refresh.
        notifySelectionDelegate("updated", "field", "");

        populateField();

    }


    // ==========================================================================================
    // Update the view state
    // ==========================================================================================


    @Override
    public void setData(final Map data) {
        super.setData(data);

        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }


    /**
     * Update the UI based on the state of the local data.
     */
    private void updateUi() {

        populateField();

    }


    /**
     * Update the state of the weight field.
     */
    private void populateField() {

        String weightText;

        // Zero or negative weights show as "0" and are not passed to the display formatter.
        if(setForm.getWeight() > 0) {
            weightText = MetricConversionStrategy.displayWeightValue(setForm.getWeight());
        } else {
            weightText = "0";
        }

        String label = MetricConversionStrategy.displayWeightUnit(setForm.getWeight());

        // The text is only written when it differs, so the cursor is not reset and the field does
        // not change for nothing while the user is typing.
        if(!weightFieldView.getInputText().equals(weightText + "")) {
            weightFieldView.setInputText(weightText + "");
        }

        if(!weightFieldView.getLabel().equals(label)) {
            weightFieldView.setLabel(label);
        }

    }


}
