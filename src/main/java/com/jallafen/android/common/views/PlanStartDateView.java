package com.jallafen.android.common.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.joda.time.LocalDate;

/**
 * Plan start row for the start date. Until the user picks a date the plan starts today and no
 * date is reported; a picked date is reported as "yyyy-MM-dd".
 */
public class PlanStartDateView extends LinearLayout {
    private static final String TAG = "PlanStartDateView";

    @PIView
    private Button dateButtonView;

    private LocalDate selectedDate;

    public PlanStartDateView(Context context, Plan plan) {
        super(context);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_date);
    }

    @PIMethod
    private void onClickDateButtonView(Button button) {
        // The dialog opens on the picked date, or on today before any pick, so reopening it keeps
        // the user's choice.
        LocalDate shown = selectedDate != null ? selectedDate : LocalDate.now();
        // The picker's month is 0-based, Joda's 1-based.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // For example, picker month 11 becomes Joda month 12, December.
                selectedDate = new LocalDate(year, month + 1, dayOfMonth);
                // The button keeps its layout text until the first pick.
                dateButtonView.setText(selectedDate.toString("EEE, MMM d, yyyy"));
            }
        }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth());
        dialog.show();
    }

    public String getSelectedDate() {
        // Null means no pick, and the plan starts today. Month and day are zero-padded to two
        // digits.
        return selectedDate == null ? null : selectedDate.toString("yyyy-MM-dd");
    }
}
