/*
 * Pairs a count-up workout timer with a countdown rest timer and copies each start, stop and
 * manual set into the bound workout form, then reports the change to the message delegate.
 * setWorkoutForm loads the form's saved state into both timers while isBinding is raised, so the
 * listener callbacks those calls trigger are ignored rather than written back into the form.
 * Outside binding, this class writes the form's timer fields only from the onStart, onStop and
 * onValueSet callbacks. The delegate is held weakly, so messages are dropped once it is gone.
 * Callbacks that arrive before a form is bound are ignored, except onTimerFinished.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.TimerView;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

/**
 * The logger's two timers: the running total workout time and a rest countdown. Both keep their
 * state in the workout form (totalTime, totalTimerState, totalTimerRunningSince,
 * restTimerRunningSince), so they resume when the screen is rebuilt. Changes are posted to the
 * message delegate as {@link Messages}.
 */
public class TableTimerHeaderView extends LinearLayout implements TimerView.TimeListener {
    private static final String TAG = TableTimerHeaderView.class.getSimpleName();

    /**
     * Seconds the rest countdown starts from.
     */
    private static final Long REST_TIME_SECONDS = 60L;

    public enum Messages {
        timerStateChanged,
        timerValueChanged,
        timerValueSet
    }

    @PIView private TimerView workoutTimerView;
    @PIView private TimerView restTimerView;

    private UserWorkoutFormObject workoutForm;
    /**
     * Starts as an empty reference so post() can call get() without a null check before
     * setMessageDelegate is ever called.
     */
    private WeakReference<MessageDelegate> messageDelegateRef = new WeakReference<MessageDelegate>(null);
    /**
     * True only while setWorkoutForm pushes saved state into the timers; each listener callback
     * returns early then, so restoring a form neither re-saves it nor posts messages.
     */
    private boolean isBinding = false;

    public TableTimerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_table_timer_header);

        workoutTimerView.setTimerType(TimerView.TimerType.TimerTypeCountUp);
        workoutTimerView.setData(context.getString(R.string.workout_timer), context.getString(R.string.start), context.getString(R.string.set_time));
        workoutTimerView.setTimeListener(this);

        restTimerView.setTimerType(TimerView.TimerType.TimerTypeCountDown);
        restTimerView.setData(context.getString(R.string.rest_timer), context.getString(R.string.start), context.getString(R.string.set_time));
        restTimerView.setTimeListener(this);
        // Pre-loads the countdown with the full rest period so it shows a whole rest before any
        // form is bound.
        restTimerView.reset(REST_TIME_SECONDS, 0L);
    }

    public void setMessageDelegate(MessageDelegate messageDelegate) {
        messageDelegateRef = new WeakReference<MessageDelegate>(messageDelegate);
    }

    /**
     * Binds the timers to a form. Called on every refresh of the logger, so the timers are only
     * reset when the form itself changes.
     */
    public void setWorkoutForm(UserWorkoutFormObject form) {
        // This is an identity comparison: binding the same instance again does nothing, so running
        // timers keep their live state, while a different instance with equal content still
        // rebinds.
        if (form == this.workoutForm) return;

        isBinding = true;
        // Pausing first stops both timers under the old form; because isBinding is already true,
        // the onStop callbacks this causes do not write into the old form.
        workoutTimerView.pause(false);
        restTimerView.pause(false);
        this.workoutForm = form;

        // State 1 means running, and only then is the saved start time passed; otherwise null
        // makes the timer show the stored total without ticking.
        Long runningSince = form.getTotalTimerState() == 1 ? form.getTotalTimerRunningSince() : null;
        workoutTimerView.update(0L, form.getTotalTime(), runningSince);

        // A rest countdown that ran out while the screen was away is simply over.
        Long restSince = form.getRestTimerRunningSince();
        // Example: a rest started 45 s ago gives 45000 < 60000, so the countdown resumes from that
        // start; one started 70 s ago falls to the else branch and is cleared.
        if (restSince != null && System.currentTimeMillis() - restSince < REST_TIME_SECONDS * 1000L) {
            restTimerView.update(REST_TIME_SECONDS, 0L, restSince);
        } else {
            // Clears the stale start time in the form itself, so a later rebind does not test it
            // again.
            form.setRestTimerRunningSince(null);
            restTimerView.reset(REST_TIME_SECONDS, 0L);
        }
        isBinding = false;
    }

    /**
     * Stops both timers; the workout time is written into the form before this returns.
     */
    public void pause() {
        workoutTimerView.pause(false);
        restTimerView.pause(false);
    }

    /**
     * Messages go out by enum name with no payload, so receivers must read the form for the new
     * values.
     */
    private void post(Messages message) {
        MessageDelegate delegate = messageDelegateRef.get();
        if (delegate != null) {
            delegate.handleMessage(message.name(), null);
        }
    }

    // <<TIMER DELEGATE>>

    @Override
    public void onStart(TimerView view) {
        if (isBinding || workoutForm == null) return;

        // Any view other than the workout timer is taken to be the rest timer.
        if (view == workoutTimerView) {
            workoutForm.setTotalTimerState(1);
            workoutForm.setTotalTimerRunningSince(System.currentTimeMillis());
        } else {
            workoutForm.setRestTimerRunningSince(System.currentTimeMillis());
        }
        post(Messages.timerStateChanged);
    }

    @Override
    public void onStop(TimerView view, long wallTimeMs, long elapsedInSeconds, boolean fromUserAction) {
        if (isBinding || workoutForm == null) return;

        if (view == workoutTimerView) {
            // Stopping stores the elapsed seconds as the new total and marks the timer idle, so a
            // rebind shows it paused at this value.
            workoutForm.setTotalTime(elapsedInSeconds);
            workoutForm.setTotalTimerState(0);
            workoutForm.setTotalTimerRunningSince(null);
        } else {
            workoutForm.setRestTimerRunningSince(null);
        }
        post(Messages.timerStateChanged);
    }

    @Override
    public void onValueChanged(TimerView view, Long elapsedInSeconds) {
        // Rest countdown ticks are not reported; only workout timer ticks post, and they change
        // nothing in the form.
        if (isBinding || workoutForm == null || view != workoutTimerView) return;

        post(Messages.timerValueChanged);
    }

    @Override
    public void onValueSet(TimerView view, long timeInMs) {
        if (isBinding || workoutForm == null || view != workoutTimerView) return;

        // A manual set arrives in milliseconds; integer division stores whole seconds, e.g. 90500
        // ms becomes 90.
        workoutForm.setTotalTime(timeInMs / 1000);
        post(Messages.timerValueSet);
    }

    @Override
    public void onTimerFinished(TimerView view) {
        // Unlike the other callbacks this does not need a bound form: it shows the finished dialog
        // and, if the user setting is on, vibrates for 5000 ms.
        if (isBinding) return;

        DialogModule.makeDialog(getContext(), getContext().getString(R.string.rest_timer_finished_message), getContext().getString(R.string.rest_timer_finished_title), getContext().getString(R.string.close), null);
        if (UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired()) {
            VibratorUtils.getSharedInstance().vibrate(5000L);
        }
    }
}
