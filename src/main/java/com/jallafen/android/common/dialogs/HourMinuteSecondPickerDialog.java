package com.jallafen.android.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

/**
 * Dialog for picking a duration in hours, minutes and seconds; the listener gets the picker view
 * when the user confirms.
 */
public class HourMinuteSecondPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(HourMinuteSecondView view);
    }

    private final HourMinuteSecondView mPickerView;
    private final OnTimeSetListener mListener;

    public HourMinuteSecondPickerDialog(Context context, OnTimeSetListener listener) {
        super(context);
        mListener = listener;

        mPickerView = new HourMinuteSecondView(context);
        setView(mPickerView);

        // Both buttons come to onClick, but only the positive one reaches the listener.
        setButton(BUTTON_POSITIVE, context.getString(R.string.done), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
    }

    public void setTotalTimeMillis(long totalTimeMillis) {
        // Negative input becomes 0, and integer division drops the leftover milliseconds, e.g.
        // 90500 ms gives 90 s.
        mPickerView.setTotalSeconds(Math.max(totalTimeMillis, 0) / 1000);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            // The wheels only commit a typed value when they lose focus.
            mPickerView.clearFocus();
            mListener.onTimeSet(mPickerView);
        }
    }
}
