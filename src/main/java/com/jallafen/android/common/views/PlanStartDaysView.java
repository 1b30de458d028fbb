package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.core.widget.CompoundButtonCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Plan start row where the user picks the weekdays to work out on, pre-checked with the plan's
 * days (1 = Monday ... 7 = Sunday), and how the plan is laid on them: following the plan's own
 * week with its rest days, or one workout on each chosen day.
 */
public class PlanStartDaysView extends LinearLayout {
    private static final String TAG = "PlanStartDaysView";

    /**
     * defaultType follows the plan's own week with its rest days; customType puts one workout on
     * each checked day.
     */
    public enum PlanScheduleType {
        defaultType, customType
    }

    @PIView
    private RadioButton customScheduleView;

    private Plan plan;
    /**
     * One box per weekday, and index 0 is Monday. selectedDays relies on this order.
     */
    private List<CheckBox> dayViews = new ArrayList<>();

    public PlanStartDaysView(Context context, Plan plan) {
        super(context);
        this.plan = plan;
        // The days setup reads the plan, so the plan is set before inflating.
        PowerInflater.inflate(this, context, R.layout.view_plan_start_days);
    }

    @PIMethod
    private void setupDaysContainerView(LinearLayout daysContainerView) {
        // day runs 1 to 7, Monday first, which matches the plan's day numbers.
        for (int day = 1; day <= 7; day++) {
            CheckBox dayView = new CheckBox(getContext());
            // The box goes above its label, so that the seven days fit side by side on a phone.
            Drawable box = CompoundButtonCompat.getButtonDrawable(dayView);
            // The standard box is taken off the side so that it is drawn only once, above the
            // label.
            dayView.setButtonDrawable(null);
            dayView.setCompoundDrawablesWithIntrinsicBounds(null, box, null, null);
            // Labelled "MON" ... "SUN"; the label helper counts from Sunday = 1.
            dayView.setText(DateUtils.getDayString(DateUtils.getDayOfWeekFromString(DateUtils.getFullDayString(day))));
            dayView.setGravity(Gravity.CENTER);
            // A box is checked only if the plan already uses that day number.
            dayView.setChecked(plan.getDays().contains(day));
            dayViews.add(dayView);
            // Zero width with weight 1 shares the row equally among the seven boxes.
            daysContainerView.addView(dayView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    /**
     * The checked days as lower-case English names, Monday first, e.g. ["monday", "thursday"].
     */
    public List<String> selectedDays() {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < dayViews.size(); i++) {
            if (dayViews.get(i).isChecked()) {
                // i + 1 turns the list index back into the day number; for example, index 3 gives
                // 4, "thursday".
                days.add(DateUtils.getFullDayString(i + 1));
            }
        }
        return days;
    }

    public PlanScheduleType selectedScheduleType() {
        // Anything but the custom button being checked, including no check at all, counts as
        // defaultType.
        return customScheduleView.isChecked() ? PlanScheduleType.customType : PlanScheduleType.defaultType;
    }
}
