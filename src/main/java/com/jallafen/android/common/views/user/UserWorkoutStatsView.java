/*
 * Shows a user's workout totals (time, weight, distance, calories and points) in five stat labels
 * that PowerInflater fills from the @PIView fields, calling each @PIMethod setup to tint that
 * label's icon. Totals arrive three ways: straight from one UserWorkout, from an in-progress form
 * object whose running timer is added in, or by fetching a list of workouts by id and summing
 * them. Each of these paths ends in the private setStats, so the five labels are rewritten
 * together. setupUI runs in every constructor, before any setter can touch the labels.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UserWorkoutStatsView extends FrameLayout {

    @PIView
    private TypefacedTextView logTimer;
    @PIView
    private TypefacedTextView logWeight;
    @PIView
    private TypefacedTextView logPoints;
    @PIView
    private TypefacedTextView logDistance;
    @PIView
    private TypefacedTextView logCalories;

    /**
     * Ids whose summed totals are currently shown. setWorkoutIds compares new ids against this to
     * skip repeat requests; it stays null until the first call.
     */
    List<Long> workoutIds;

    public UserWorkoutStatsView(Context context) {
        super(context);
        this.setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupUI(context);
    }

    /**
     * Inflates the layout, then hides with GONE each of the time, weight, distance and calories
     * labels the user has turned off in Settings, while points is hidden whatever the settings
     * say. Settings are read only here, so a change applies to views built afterwards.
     */
    protected void setupUI(Context context) {

        PowerInflater.inflate(this, context, R.layout.view_user_workout_stats);

        // Visibility
        if (Settings.getInstance().getHideTotalTime()) {
            this.logTimer.setVisibility(View.GONE);
        }

        if (Settings.getInstance().getHideTotalWeight()) {
            this.logWeight.setVisibility(View.GONE);
        }

        if (Settings.getInstance().getHideTotalDistance()) {
            this.logDistance.setVisibility(View.GONE);
        }

        if (Settings.getInstance().getHideTotalCalories()) {
            this.logCalories.setVisibility(View.GONE);
        }

        this.logPoints.setVisibility(View.GONE);

    }

    /**
     * PowerInflater calls this for the timer label. It puts the time mask icon above the text,
     * tinted with the light stats colour through SRC_ATOP so only the drawable's opaque pixels
     * take the colour. The four setup methods below do the same with their own icons.
     */
    @PIMethod
    private void setupLogTimer(final TextView textView) {
        Drawable drawable = this.getResources().getDrawable(R.drawable.stat_time_mask);
        drawable.setColorFilter(this.getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @PIMethod
    private void setupLogWeight(final TextView textView) {
        Drawable drawable = this.getResources().getDrawable(R.drawable.stat_lbs_mask);
        drawable.setColorFilter(this.getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @PIMethod
    private void setupLogDistance(final TextView textView) {
        Drawable drawable = this.getResources().getDrawable(R.drawable.stat_miles_mask);
        drawable.setColorFilter(this.getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @PIMethod
    private void setupLogCalories(final TextView textView) {
        Drawable drawable = this.getResources().getDrawable(R.drawable.stat_cals_mask);
        drawable.setColorFilter(this.getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @PIMethod
    private void setupLogPoints(final TextView textView) {
        Drawable drawable = this.getResources().getDrawable(R.drawable.stat_points_mask);
        drawable.setColorFilter(this.getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * ***************************************************************************************
     * Data
     * ***************************************************************************************
     */

    public void setTime(long time) {
        // Rewrites only the timer label and leaves the other stats as they are. It uses the same
        // formatter as setStats, so the time is in the same unit setStats receives, which is
        // seconds.
        logTimer.setText(DateUtils.getMinuteSecondDisplay(time));
    }


    public void setStatsObject(UserWorkoutFormObject mWorkoutForm) {
        // The stored total is in seconds. Working in milliseconds lets the live timer span,
        // measured with currentTimeMillis, be added before rounding.
        Long totalTime = mWorkoutForm.getTotalTime() * 1000L; // seconds to milliseconds
        // State 1 means the total timer is running, and getTotalTimerRunningSince is used as a
        // millisecond timestamp. Example: stored 90 s and running since 30 500 ms ago gives 90 000
        // + 30 500 = 120 500 ms, which the long division below turns into 120 s.
        if (mWorkoutForm.getTotalTimerState() == 1) {
            Long elapsed = mWorkoutForm.getTotalTimerRunningSince();
            totalTime += (System.currentTimeMillis() - elapsed);
        }
        this.setStats(totalTime / 1000, mWorkoutForm.getWeight(), mWorkoutForm.getDistance(), mWorkoutForm.getCalories(), mWorkoutForm.getPoints());
    }

    public void setStats(UserWorkout userWorkout) {
        this.setStats(userWorkout.getTotalTime(), userWorkout.getTotalWeight(), userWorkout.getTotalDistance(), userWorkout.getTotalCalories(), userWorkout.getTotalPoints());
    }

    public void setWorkoutIds(List<Long> workoutIds) {

        // Both lists are compared as comma-joined strings, with null mapping to a lone comma.
        // Repeating null, or repeating the same ids in the same order, returns early without
        // clearing or refetching. [1,2] and [2,1] count as different. An empty list joins to an
        // empty string, so switching between null and empty also counts as a change.
        String oldIds = this.workoutIds == null ? "," : Joiner.on(",").join(this.workoutIds);
        String newIds = workoutIds == null ? "," : Joiner.on(",").join(workoutIds);

        if (oldIds.equals(newIds)) {
            return;
        }

        this.workoutIds = workoutIds;

        // Zeroing first means the previous totals are not shown while the request is pending, or
        // when the new list is empty.
        this.setStats(0L, 0.0, 0.0, 0L, 0L);

        if (workoutIds == null || workoutIds.size() < 1) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The ids go to the index call as one comma-separated with_ids value, with PriorityFresh
        // as the cache policy.
        params.put("with_ids", Joiner.on(",").join(workoutIds));

        UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback<Api.ApiResponse<List<UserWorkout>>>() {
                    @Override
                    public void onDone(Api.ApiResponse<List<UserWorkout>> aObject) {
                        // Sums every returned workout field by field, and the sums replace
                        // whatever the labels showed before.
                        long totalTime = 0;
                        double totalWeight = 0;
                        double totalDistance = 0;
                        long totalCalories = 0;
                        long totalPoints = 0;

                        for (UserWorkout userWorkout : aObject.getResult()) {
                            totalTime += userWorkout.getTotalTime();
                            totalWeight += userWorkout.getTotalWeight();
                            totalDistance += userWorkout.getTotalDistance();
                            totalCalories += userWorkout.getTotalCalories();
                            totalPoints += userWorkout.getTotalPoints();
                        }

                        UserWorkoutStatsView.this.setStats(totalTime, totalWeight, totalDistance, totalCalories, totalPoints);
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable aError) {
                        // On failure only the message and stack trace are logged, and the labels
                        // keep the zeros set before the request.
                        Log.e("UserWorkoutStatsView", "" + aError.getMessage());
                        Log.e("UserWorkoutStatsView", "" + android.util.Log.getStackTraceString(aError));
                    }
                });

    }

    /**
     * The single place that writes all five labels, including hidden ones. Calories get a
     * thousands-formatted number with a " cals" suffix, and weight and distance go through
     * UnitsWrapper's resolved strings.
     */
    private void setStats(long time, double weight, double distance, long calories, long points) {

        this.logTimer.setText(DateUtils.getMinuteSecondDisplay(time));
        this.logWeight.setText(UnitsWrapper.getResolvedWeightString(weight));
        this.logPoints.setText(UnitsWrapper.getPointsString(points, false));
        this.logDistance.setText(UnitsWrapper.getResolvedDistanceString(distance, false));
        this.logCalories.setText(UnitsWrapper.getThousands(calories) + " cals");

    }

    public interface UserStatsChangedListener {
        public void userStatsChanged(List<Event> event);
    }

}
