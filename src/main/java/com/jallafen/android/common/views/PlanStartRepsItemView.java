/*
 * Shows one entry stored in a raw map. It fills labels with the entry's name, its count plus "RM"
 * and the current weight unit. It writes the number typed into an edit field back into that same
 * map under "value", after UnitsWrapper.resolveKilograms and rounding. The map is the caller's own
 * object and is changed in place. updateMainUi fills the labels, both from setItem and from each
 * label setup hook.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.Map;

public class PlanStartRepsItemView extends LinearLayout
{
    private static final String TAG = "PlanStartRepsItemView";
    /**
     * Null until setItem runs; read for "name" and "count", and written under "value".
     */
    protected Map mItem;

    @PIView
    private TextView nameLabelView;
    @PIView
    private TextView countLabelView;
    @PIView
    private TextView unitLabelView;

    /**
     * setupUI runs before setItem, so any updateMainUi call made during setupUI finds mItem still
     * null and returns early; setItem then fills the labels.
     */
    public PlanStartRepsItemView(Context context, Map item) {
        super(context);
        setupUI(context);
        setItem(item);
    }

    public PlanStartRepsItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartRepsItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reps_item);
    }


    @PIMethod
    private void setupNameLabelView(TypefacedTextView label) {
        updateMainUi();
    }

    @PIMethod
    private void setupCountLabelView(TypefacedTextView label) {
        updateMainUi();
    }

    @PIMethod
    private void setupValueView(final EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Accepts whole numbers only: text such as "12.5" or an empty field throws
                    // NumberFormatException and the catch stores 0 instead, as it does for any
                    // other exception; a parsed value is converted, rounded to the nearest int and
                    // stored.
                    mItem.put("value", (int) Math.round(UnitsWrapper.resolveKilograms(Integer.parseInt(edit.getText().toString()))));
                } catch (Exception e) {
                    mItem.put("value", 0);
                }
            }
        });
    }

    @PIMethod
    private void setupUnitLabelView(TypefacedTextView label) {
        updateMainUi();
    }


    public void setItem(Map item) {

        mItem = item;
        updateMainUi();
    }

    public void updateMainUi()
    {
        Map item = mItem;
        if(item == null)
        {
            return;
        }

        // Each view is checked on its own, so the method works whichever labels are already bound.
        if (nameLabelView != null) {
            // The cast requires "name" to be a String or absent.
            String text = (String)item.get("name");
            nameLabelView.setText(text);
        }

        if (countLabelView != null) {
            // Plain string concatenation, so a count of 5 shows as "5RM".
            String text = item.get("count")+"RM";
            countLabelView.setText(text);
        }

        if (unitLabelView != null) {
            String text = UnitsWrapper.getWeightUnitsString();
            unitLabelView.setText(text);
        }
    }

}
