/*
 * Shows three rows of a logged workout: gym, tagged buddy count and mood. setUserWorkout fills
 * each row, with a fallback string when the value is missing. Row taps reach the Responder through
 * a weak reference, so the footer does not keep it alive. Taps do nothing before setResponder is
 * called or after the responder is collected.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.UserWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

/**
 * Footer of a logged workout: its gym, tagged buddies and mood. Tapping a row asks the responder
 * to change that value.
 */
public class WorkoutDetailsFooterView extends LinearLayout {
    private static final String TAG = WorkoutDetailsFooterView.class.getSimpleName();

    public interface Responder {
        void onTagGym();
        void onTagUsers();
        void onMood();
    }

    @PIView private TextView gymTextView;
    @PIView private TextView usersTextView;
    @PIView private TextView moodTextView;

    /**
     * Starts as an empty reference, so get() yields null and the click methods do nothing until a
     * responder is set.
     */
    private WeakReference<Responder> responderRef = new WeakReference<Responder>(null);

    public WorkoutDetailsFooterView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // Orientation is set before inflating so the inflated rows stack vertically.
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_workout_details_footer);
    }

    public void setResponder(Responder responder) {
        responderRef = new WeakReference<Responder>(responder);
    }

    @PIMethod private void onClickGymButtonView() {
        if (responderRef.get() != null) responderRef.get().onTagGym();
    }

    @PIMethod private void onClickUsersButtonView() {
        if (responderRef.get() != null) responderRef.get().onTagUsers();
    }

    @PIMethod private void onClickMoodButtonView() {
        if (responderRef.get() != null) responderRef.get().onMood();
    }

    public void setUserWorkout(UserWorkout userWorkout) {
        if (userWorkout.getGym() != null) {
            gymTextView.setText(userWorkout.getGym().gymSummary());
        } else {
            gymTextView.setText(R.string.no_gym_selected);
        }

        // A null buddy list counts as zero. For example, three buddies show "3 " followed by the
        // tagged string, and zero shows the none string.
        int buddies = userWorkout.getBuddys() == null ? 0 : userWorkout.getBuddys().size();
        if (buddies > 0) {
            usersTextView.setText(buddies + " " + getContext().getString(R.string.tagged));
        } else {
            usersTextView.setText(R.string.none);
        }

        // A missing mood name falls back to the same none string as an empty buddy list.
        String mood = userWorkout.moodName();
        if (mood != null) {
            moodTextView.setText(mood);
        } else {
            moodTextView.setText(R.string.none);
        }
    }
}
