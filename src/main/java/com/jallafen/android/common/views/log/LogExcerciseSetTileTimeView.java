/*
 * Tile for a set's exercise time, held in setForm as seconds (a Double) and shown in hours,
 * minutes and seconds fields. The time can be set three ways: through a picker dialog, by typing
 * into the fields (committed on focus loss after a 150 ms debounce), or with a start/stop
 * stopwatch. The stopwatch adds real elapsed time on each tick and arms an alarm before the target
 * time. Until time has been logged by the stopwatch, every entered time also becomes the target
 * time. The isStarted flag decides whether the button starts or stops and whether stop disarms the
 * alarm.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.services.Alarm;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateButton;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileTimeView extends LogExcerciseSetTileView implements View.OnFocusChangeListener {
	private static final String TAG = LogExcerciseSetTileTimeView.class.getSimpleName();

	// Time
	@PIView private Button startButtonView;
	@PIView private DSEditText secondsFieldView;
	@PIView private DSEditText minutesFieldView;
	@PIView private DSEditText hoursFieldView;

	/**
	 * Drives the stopwatch ticks; start() starts it with 500.
	 */
	private HandlerTimer mTimer;
	private Handler debouncer;

	/**
	 * Wall-clock milliseconds of the previous tick. start() sets it so the first tick measures
	 * from the moment of starting.
	 */
	private Long lastTickTime;
	private boolean isStarted;

	public LogExcerciseSetTileTimeView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
		debouncer = new Handler();
		isStarted = false;
		mTimer = new HandlerTimer();
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_time);
	}

	@PIMethod private void setupSecondsFieldView(DSEditText secondsFieldView) {
		secondsFieldView.getInputEditText().setOnFocusChangeListener(this);
	}

	@PIMethod private void setupMinutesFieldView(DSEditText minutesFieldView) {
		minutesFieldView.getInputEditText().setOnFocusChangeListener(this);
	}

	@PIMethod private void setupHoursFieldView(DSEditText hoursFieldView) {
		hoursFieldView.getInputEditText().setOnFocusChangeListener(this);
	}

	@PIMethod private void setupEditButtonView(Button editButtonView) {
		editButtonView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The stopwatch stops first, so tick updates cannot overwrite the fields after a
				// time is picked.
				stop();

				// init and show HourMinutePicker.
				HourMinuteSecondPickerDialog picker = new HourMinuteSecondPickerDialog(getContext(),
						new HourMinuteSecondPickerDialog.OnTimeSetListener() {

							@Override public void onTimeSet(HourMinuteSecondView view) {
								Integer pHour = view.getCurrentHour();
								Integer pMin = view.getCurrentMinute();
								Integer pSec = view.getCurrentSecond();

								// For example, 1 h 2 m 3 s gives 3 + 120 + 3600 = 3723 seconds.
								Integer totalTime = pSec + (pMin * 60) + (pHour * 60 * 60);

								// update exersice set time.
								setForm.setExerciseSetTime(totalTime);

								// update target time.
								if (!setForm.getDidLogTime()) {
									setForm.setTargetTime(totalTime);
								}

								// update ui and form.
								secondsFieldView.setInputText(String.format("%02d", pSec));
								minutesFieldView.setInputText(String.format("%02d", pMin));
								hoursFieldView.setInputText(String.format("%02d", pHour));
								notifySelectionDelegate("updated", "field", "");
							}
						});
				// Fractional seconds are dropped before converting to milliseconds, so 12.7 s
				// opens the picker at 12000 ms.
				picker.setTotalTimeMillis(new Double(setForm.getExerciseSetTime()).intValue() * 1000);
				picker.setTitle(getContext().getString(R.string.alert_pick_time));
				picker.show();
			}
		});
	}

	@PIMethod private void onClickStartButtonView(PressStateButton startButtonView) {
		if (!isStarted) {
			start();
		} else {
			stop();
		}
	}

	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		// Same debounce as the reps tile. Moving focus between the three fields fires a loss and a
		// gain in quick succession, and only the last one runs.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override public void run() {
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		if (hasFocus) {
			// Focusing a field stops the stopwatch, so ticks do not rewrite the field while the
			// user types.
			stop();
		} else {
			// For example, 3723 seconds splits into 3 s, 2 m and 1 h.
			Integer seconds = new Double(setForm.getExerciseSetTime()).intValue();
			Integer displaySeconds = seconds % 60;
			Integer displayMinutes = (seconds / 60) % 60;
			Integer displayHours = seconds / 3600;

			// An emptied field restores the stored time.
			if (((EditText) v).getText().toString().length() < 1) {
				// The comparison uses the unpadded number, so a field showing "03" does not match
				// "3" and is rewritten with the same padded value.
				if (!secondsFieldView.getInputText().equals(displaySeconds + "")) {
					secondsFieldView.setInputText(String.format("%02d", displaySeconds));
				}
				if (!minutesFieldView.getInputText().equals(displayMinutes + "")) {
					minutesFieldView.setInputText(String.format("%02d", displayMinutes));
				}
				if (!hoursFieldView.getInputText().equals(displayHours + "")) {
					hoursFieldView.setInputText(String.format("%02d", displayHours));
				}
				return;
			}

			// get seconds, minutes, hours from ui.
			Integer pSec = NumberUtils.toInt(secondsFieldView.getInputText(), 0);
			Integer pMin = NumberUtils.toInt(minutesFieldView.getInputText(), 0);
			Integer pHour = NumberUtils.toInt(hoursFieldView.getInputText(), 0);

			// update exersice set time.
			Integer totalTime = pSec + (pMin * 60) + (pHour * 60 * 60);
			setForm.setExerciseSetTime(totalTime);

			// update target time.
			if (!setForm.getDidLogTime()) {
				setForm.setTargetTime(totalTime);
			}

			// update ui and form.
			secondsFieldView.setInputText(String.format("%02d", pSec));
			minutesFieldView.setInputText(String.format("%02d", pMin));
			hoursFieldView.setInputText(String.format("%02d", pHour));
			notifySelectionDelegate("updated", "field", "");
		}
	}

	@SuppressWarnings("rawtypes")
	@Override public void setData(final Map data) {
		super.setData(data);
		this.setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
		updateUi();
	}

	private void updateUi() {
		// Fractional seconds are truncated for display, so 10.52 shows as 10 s.
		Integer seconds = new Double(setForm.getExerciseSetTime()).intValue();

		Integer displaySeconds = seconds % 60;
		Integer displayMinutes = (seconds / 60) % 60;
		Integer displayHours = seconds / 3600;

		secondsFieldView.setInputText(String.format("%02d", displaySeconds));
		minutesFieldView.setInputText(String.format("%02d", displayMinutes));
		hoursFieldView.setInputText(String.format("%02d", displayHours));

		secondsFieldView.setLabel("s");
		minutesFieldView.setLabel("m");
		hoursFieldView.setLabel("h");
	}

	public void start() {
		// start with new time value.
		if (!setForm.getDidLogTime()) {
			setForm.setExerciseSetTime(0d);
			setForm.setDidLogTime(true);
		}

		isStarted = true;
		lastTickTime = System.currentTimeMillis();
		mTimer.start(500);
		mTimer.setCallback(new TimerCallback() {
			@Override public void onStop() {
				// nothing to do.
			}

			@Override public void onTick() {
				Long now = System.currentTimeMillis();
				// Adding the measured gap, instead of assuming 500 ms, keeps the total right when
				// ticks arrive late.
				Long elapsedMillis = now - lastTickTime;
				lastTickTime = now;

				// update exercise set time.
				Double time = setForm.getExerciseSetTime();
				// For example, 10.0 s plus a 520 ms gap gives (10000 + 520) / 1000 = 10.52 s.
				setForm.setExerciseSetTime((time * 1000 + elapsedMillis) / 1000);
				updateUi();
			}

			@Override public void onStart() {
			}
		});
		startButtonView.setText(getResources().getString(R.string.stop));


        Double targetTime = setForm.getTargetTime();
        Double exerciseSetTime = setForm.getExerciseSetTime();
        // An alarm is armed only while the logged time is below the target.
        if(exerciseSetTime < targetTime) {
			Double timeLeft = targetTime - exerciseSetTime;
			// The alert lead time is subtracted from the time left, and the result is truncated to
			// whole seconds before multiplying: 12.9 s left after the subtraction arms 12000 ms.
			Long timeToAlarmMillis = (new Double(timeLeft - Alarm.SERVICES_ALARM_ALERT_DURATION_SECONDS)).longValue() * 1000L;
			Alarm.getInstance().arm(timeToAlarmMillis, "Workout");
		}
	}

	/**
	 * Stops ticking, disarms the alarm armed by start() (while it runs) and relabels the button.
	 */
	private void stop() {
		if (isStarted) Alarm.getInstance().disarm();
		isStarted = false;
		mTimer.stop();
		startButtonView.setText(getResources().getString(R.string.start));
	}

}
