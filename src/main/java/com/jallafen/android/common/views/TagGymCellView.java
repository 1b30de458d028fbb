/*
 * A list cell built around one checkbox that only displays state. The checkbox takes no focus or
 * clicks, and callers set and read its checked state and label through this view. Setup styles the
 * text and the padding. setCheckboxVisible swaps the button drawable between the theme's
 * multiple-choice indicator and a transparent one.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class TagGymCellView extends LinearLayout
{
    @PIView
    private TypefacedCheckBox checkboxView;

    public TagGymCellView(Context context)
    {
        super(context);
        setupUI(context);
    }

    public TagGymCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public TagGymCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_tag_gym_cell);

        // With the checkbox unable to take focus or clicks, touches reach the cell or its parent
        // instead, so toggling is left to the caller through setChecked.
        checkboxView.setFocusable(false);
        checkboxView.setClickable(false);
        checkboxView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        checkboxView.setTextColor(Application.getColorForResource(R.color.black));
        checkboxView.setFontName(Application.getResourceString(R.string.font_roboto_light));

        // Example: on API 16 the padding is 30dp on the left and 10dp on the other sides, each
        // converted to pixels by DeviceInfo.dip.
        int padding = DeviceInfo.dip(10, checkboxView.getContext());
        // Below API 17 the left padding also has to leave room for the checkbox button
        int leftPadding = padding;
        if (!DeviceInfo.isAboveOrEqualToApiLevel(17)) {
            leftPadding = DeviceInfo.dip(30, Application.getInstance());
        }
        checkboxView.setPadding(leftPadding, padding, padding, padding);
    }

    public void setChecked(boolean checked)
    {
        checkboxView.setChecked(checked);
    }

    public void setText(String text)
    {
        checkboxView.setText(text);
    }

    public boolean isChecked()
    {
        return checkboxView.isChecked();
    }

    public void setCheckboxVisible(boolean visible)
    {
        if (visible) {
            TypedValue value = new TypedValue();
            // With resolveRefs true, any reference chain is followed, so resourceId holds the id
            // of the indicator drawable itself.
            checkboxView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
            checkboxView.setButtonDrawable(value.resourceId);
        } else {
            // Hiding only swaps the drawable, so the text and checked state are kept and isChecked
            // still reports the last value.
            checkboxView.setButtonDrawable(R.drawable.transparent_drawable);
        }
    }
}
