/*
 * Lets the user pick a duration on three NumberPicker wheels: hours 0 to 23, minutes and seconds 0
 * to 59. The @PIMethod setup methods set those ranges while the layout is inflated.
 * setTotalSeconds splits a second count across the wheels. The getters read each wheel separately,
 * so the total is hour * 3600 + minute * 60 + second.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Three wheels for picking a duration as hours, minutes and seconds.
 */
public class HourMinuteSecondView extends LinearLayout {

    @PIView private NumberPicker hourPickerView;
    @PIView private NumberPicker minutePickerView;
    @PIView private NumberPicker secondPickerView;

    public HourMinuteSecondView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_hour_minute_second);
    }

    @PIMethod private void setupHourPickerView(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(23);
    }

    @PIMethod private void setupMinutePickerView(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(59);
    }

    @PIMethod private void setupSecondPickerView(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(59);
    }

    /**
     * Shows the given duration; hours beyond the wheel's range stop at its maximum.
     */
    public void setTotalSeconds(long totalSeconds) {
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds. 90000 seconds (25
        // hours) is capped at 23 hours, and its remainders give 0 minutes and 0 seconds, so it
        // shows 23:00:00.
        hourPickerView.setValue((int) Math.min(totalSeconds / 3600, hourPickerView.getMaxValue()));
        minutePickerView.setValue((int) ((totalSeconds / 60) % 60));
        secondPickerView.setValue((int) (totalSeconds % 60));
    }

    public Integer getCurrentHour() {
        return hourPickerView.getValue();
    }

    public Integer getCurrentMinute() {
        return minutePickerView.getValue();
    }

    public Integer getCurrentSecond() {
        return secondPickerView.getValue();
    }
}
