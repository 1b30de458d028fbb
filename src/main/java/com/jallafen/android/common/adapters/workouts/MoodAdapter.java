/*
 * Shows each mood as a checkbox row and keeps at most one mood selected, stored as its ordinal.
 * The checkbox is built once for each recycled FrameLayout and then only relabelled on later
 * binds. Item clicks toggle the stored ordinal and refresh the list, and getSelected turns the
 * ordinal back into a mood.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class MoodAdapter extends PowerArrayObjectViewAdapter<UserWorkout.Mood, FrameLayout> implements AdapterView.OnItemClickListener {

    /**
     * Ordinal of the checked mood, or null when none is checked; setViewData and onItemClick both
     * compare it to a row's ordinal by Long equality.
     */
    private Long mChecked;

    public MoodAdapter(Long currentMood) {
        super(FrameLayout.class, UserWorkout.Mood.class);

        // The selection is set before the rows are loaded, so the first bind already checks the
        // mood passed in.
        this.mChecked = currentMood;
        this.setObjects(UserWorkout.Mood.adapterValues());
    }

    @Override
    public void setViewData(FrameLayout frameLayout, int position) {

        frameLayout.setBackgroundResource(android.R.color.white);

        TypefacedCheckBox row = null;
        // A recycled container already holds the checkbox from an earlier bind, so only its text
        // and check state need refreshing.
        if (frameLayout.getChildCount() > 0) {
            row = (TypefacedCheckBox) frameLayout.getChildAt(0);
        } else {
            row = new TypefacedCheckBox(frameLayout.getContext());

            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // The checkbox takes neither focus nor clicks, so a tap goes to the list row and
            // reaches onItemClick, which changes the selection.
            row.setFocusable(false);
            row.setClickable(false);

            row.setTextColor(row.getContext().getResources().getColor(R.color.select_mood_black));

            row.setFontName(Application.getInstance().getString(R.string.font_roboto_light));

            row.setBackgroundResource(android.R.color.white);
            int padding = DeviceInfo.dip(10, row.getContext());
            ViewUtils.setPadding(row, DeviceInfo.dip(20, row.getContext()),
                    DeviceInfo.dip(40, row.getContext()), padding, padding, padding);
            FrameLayout.LayoutParams layoutParamsIcon = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsIcon.leftMargin = DeviceInfo.dip(10, frameLayout.getContext());
            frameLayout.addView(row, layoutParamsIcon);
        }
        UserWorkout.Mood mood = getItem(position);
        // Labels are numbered from one, so the mood with ordinal 0 reads "1 - " followed by its
        // description.
        row.setText((mood.ordinal() + 1) + " - " + mood.description());
        row.setChecked(new Long(mood.ordinal()).equals(mChecked));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserWorkout.Mood mood = getItem(position);
        Long ordial = new Long(mood.ordinal());
        // Tapping the checked mood clears the selection, and tapping any other mood replaces it,
        // so at most one row stays checked.
        if (ordial.equals(mChecked)) {
            mChecked = null;
        } else {
            mChecked = ordial;
        }

        this.notifyDataSetChanged();
    }

    public UserWorkout.Mood getSelected() {
        return (mChecked != null ? UserWorkout.Mood.fromInt(mChecked.intValue()) : null);
    }
}
