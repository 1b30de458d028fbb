/*
 * A stopwatch or countdown view that keeps time as a saved offset plus the length of the current
 * run. It recomputes the displayed value on each tick of a HandlerTimer and reports changes to a
 * weakly held TimeListener. start records the moment a run begins, and pause folds that run into
 * the offset. reset, update and the time picker replace the prescribed and elapsed times. In
 * countdown mode an alarm is armed on start and disarmed on pause, and reaching zero pauses the
 * timer and reports it finished.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.services.Alarm;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TimerView extends RelativeLayout implements TimerCallback
{
    public enum TimerType {TimerTypeCountUp, TimerTypeCountDown}

    public static interface TimeListener {
        /**
         * elapsedInSeconds is always elapsed time; in countdown mode it is the prescribed time
         * minus the remaining time.
         */
        void onValueChanged(TimerView view, Long elapsedInSeconds);
        void onValueSet(TimerView view, long timeInMs);

        void onStart(TimerView view);
        /**
         * wallTimeMs is the displayed value, which is the remaining time when counting down;
         * fromUserAction is true only for pauses from the stop button or the time picker.
         */
        void onStop(TimerView view, long wallTimeMs, long elapsedInSeconds, boolean fromUserAction);
        void onTimerFinished(TimerView view);
    }

    @PIView
    public TextView timeDisplay;
    @PIView
    public TextView stopStart;
    @PIView
    public TextView timeText;
    @PIView
    public TextView headerText;

    private HandlerTimer mTimer = new HandlerTimer();
    private WeakReference<TimeListener> mTimeListenerRef;

    private boolean isCountingUp = true;
    private boolean isRunning = false;
    private boolean didRun = false;
    /**
     * Epoch ms at which the current run began; it is null while paused, which makes updateCounters
     * count offsetTime alone.
     */
    private Long startTime = null;        // Milliseconds

    private Long prescribedTime = 0l; // Milliseconds
    /**
     * Displayed value: elapsed time when counting up, remaining time when counting down, clamped
     * to the range 0 to prescribedTime.
     */
    private Long wallTime = 0l; // Milliseconds
    /**
     * Elapsed time banked from earlier runs or set by reset or update; the current run is added on
     * top of it.
     */
    private Long offsetTime = 0l; // Milliseconds

    public TimerView(Context context)
    {
        super(context);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_timer);

        int padding = DeviceInfo.dip(5, context);
        this.setPadding(padding, padding, padding, padding);
    }

    public void setTimeListener(TimeListener listener) {
        mTimeListenerRef = new WeakReference<TimeListener>(listener);
    }

    public void setData(String header, String startStopText, String tText)
    {
        stopStart.setText(startStopText);
        timeText.setText(tText);
        headerText.setText(header);
    }

    public TimerType getTimerType()
    {
        return isCountingUp ? TimerType.TimerTypeCountUp : TimerType.TimerTypeCountDown;
    }

    public void setTimerType(TimerType type)
    {
        isCountingUp = type == TimerType.TimerTypeCountUp;
    }

    private void updateMainUi() {
        timeDisplay.setText(DateUtils.getTimerTime(wallTime));
        if(isRunning)
        {
            stopStart.setText(getResources().getString(R.string.stop));
        }
        else
        {
            stopStart.setText(getResources().getString(R.string.start));
        }
    }

    @Override public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onTick() {
        updateCounters();
    }

    @PIMethod(id = R.id.stop_start)
    private void onClickStopStart() {
        if(isRunning)
        {
            pause(true);
        }
        else
        {
            start();
        }
    }

    @PIMethod(id = R.id.time_container)
    private void onClickTimeContainer()
    {
        // Pausing first keeps the clock still while the picker is open; a running timer reports
        // onStop with fromUserAction true.
        pause(true);

        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(HourMinuteSecondView hourMinuteSecondView)
            {
                int hours = hourMinuteSecondView.getCurrentHour();
                int minutes = hourMinuteSecondView.getCurrentMinute();
                int seconds = hourMinuteSecondView.getCurrentSecond();
                // Example: 1 h 2 min 3 s gives 3723000 ms.
                long timeInMillis = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
                boolean isDown = !isCountingUp;
                Long zero = 0l;
                // Counting down, the chosen time becomes the new prescribed time with nothing
                // elapsed; counting up, it becomes the elapsed time and prescribedTime is kept.
                Long elapsedMillis = isDown ? zero : timeInMillis;
                Long prescribedValue = isDown ? timeInMillis : prescribedTime;
                reset(prescribedValue / 1000, elapsedMillis / 1000);
                updateMainUi();
                if (mTimeListenerRef.get() != null) {
                    mTimeListenerRef.get().onValueSet(TimerView.this, timeInMillis);
                }
            }
        });
        dialog.setTotalTimeMillis(wallTime);
        dialog.setTitle(getContext().getString(R.string.alert_select_time));
        dialog.show();
    }

    public void start()
    {
        if (isRunning)  {
            return;
        }

        // Earlier elapsed time stays in offsetTime, so start after pause resumes the count rather
        // than restarting it.
        startTime = System.currentTimeMillis();
        isRunning = true;
        didRun = true;
        mTimer.start(333);
        mTimer.setCallback(this);
        // setupAlarm runs before updateCounters, so it reads wallTime as last computed; while
        // paused, that value is still current.
        setupAlarm();
        updateCounters();
        updateMainUi();
        if (mTimeListenerRef.get() != null) {
            mTimeListenerRef.get().onStart(this);
        }
    }

    public void pause(boolean fromUserAction)
    {
        if (!isRunning) {
            return;
        }

        Alarm.getInstance().disarm();
        mTimer.stop();
        isRunning = false;
        // The run is banked from wallTime as the last tick computed it, not from the clock at this
        // moment; clearing startTime stops later recomputes from adding more.
        offsetTime = elapsedTimeMs();
        startTime = null;
        updateMainUi();
        if (mTimeListenerRef.get() != null) {
            mTimeListenerRef.get().onStop(this, wallTime, elapsedTime(), fromUserAction);
        }
    }

    public void reset(Long presribedInSeconds, Long timeElapsedInSeconds)
    {
        // Stops a running timer first, which reports onStop with fromUserAction false.
        // updateCounters then rebuilds wallTime with startTime null. Example, counting down,
        // reset(90, 30): prescribed 90000, offset 30000, wallTime 60000.
        pause(false);
        wallTime = 0l;
        prescribedTime = presribedInSeconds * 1000;
        offsetTime = timeElapsedInSeconds * 1000;
        updateCounters();
    }

    /*
    * prescribed in seconds
    * elapsed in seconds
    * runningSince in ms since Jan 1, 1970
    * */
    public void update(Long prescribedTime, Long elapsedTime, Long runningSince)
    {
        wallTime = 0l;
        this.prescribedTime = prescribedTime * 1000;
        offsetTime = elapsedTime * 1000;
        startTime = runningSince;

        // A non-null runningSince resumes a run that began earlier, so the time since then counts
        // at once; unlike start, this does not call onStart.
        if (runningSince != null) {
            isRunning = true;
            didRun = true;
            mTimer.start(333);
            mTimer.setCallback(this);
        }

        updateCounters();
        if (isRunning) {
            setupAlarm();
        }
        updateMainUi();
    }

    private void setupAlarm() {
        // let's also set up the alarm for rest timer if counting down
        if (!isCountingUp) {
            Integer alarmDurationSeconds = Alarm.SERVICES_ALARM_ALERT_DURATION_SECONDS;
            Double seconds = (double) ((wallTime / 1000) - alarmDurationSeconds);
            Long alarmSeconds = seconds.longValue();
            Long alarmTimeMs = alarmSeconds * 1000;
            Alarm.getInstance().arm(alarmTimeMs, "Rest");
        }
    }

    public void cleanup() {
        // pause disarms the alarm and stops the tick timer, and nothing else here does that for an
        // idle view.
        pause(false);
    }

    public boolean didRun()
    {
        return didRun;
    }

    public Long elapsedTime()
    {
        return elapsedTimeMs() / 1000;
    }

    private Long elapsedTimeMs()
    {
        // Counting down, elapsed is prescribed minus remaining: 60000 prescribed with 25000 shown
        // gives 35000.
        return isCountingUp ? wallTime : prescribedTime - wallTime;
    }

    public void setHeaderVisibility(int visibility)
    {
        headerText.setVisibility(visibility);
    }

    private void updateCounters()
    {
        Long zero = 0l;
        // Example, counting down: prescribed 60000, offset 20000 and a run of 15000 ms give time
        // 35000 and wallTime 25000.
        Long currentLapTime = startTime != null ? (System.currentTimeMillis() - startTime) : zero;
        Long time = currentLapTime + offsetTime;

        if(isCountingUp) {
            wallTime = time;
        } else {
            wallTime = prescribedTime - time;
        }

        // Clamp to zero
        if(!isCountingUp && wallTime < zero) {
            wallTime = zero;
        }

        // Clamp to prescribedTime
        if(!isCountingUp && wallTime > prescribedTime) {
            wallTime = prescribedTime;
        }

        updateMainUi();

        if (mTimeListenerRef.get() != null) {
            mTimeListenerRef.get().onValueChanged(this, elapsedTime());
        }

        // Only a running countdown can finish. pause comes first, so onStop is sent and isRunning
        // is false before onTimerFinished, and later ticks cannot report a finish again.
        if (!isCountingUp && isRunning && wallTime <= 0)
        {
            pause(false);
            if (mTimeListenerRef.get() != null) {
                mTimeListenerRef.get().onTimerFinished(this);
            }
        }
    }
}
