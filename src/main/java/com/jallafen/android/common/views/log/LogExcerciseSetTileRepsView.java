/*
 * Tile for editing a set's rep count, stored in setForm as a whole number. The minus and plus
 * buttons change it by 1, and a long press changes it by 10. Typed text is committed when the
 * field loses focus, after a 150 ms debounce. Each change writes the form first, then rewrites the
 * field and label through populateField, and then notifies the selection delegate with "updated"
 * "field". Counts never go below 0 through the buttons or typed input.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileRepsView extends LogExcerciseSetTileView implements View.OnFocusChangeListener,
		LongPressGestureRecognizer.LongPressDelegate {
	private static final String TAG = LogExcerciseSetTileRepsView.class.getSimpleName();

	@PIView private DSEditText repsFieldView;
	@PIView private ImageButton minusButtonView;
	@PIView private ImageButton plusButtonView;

	/**
	 * Handler created with no arguments, so it posts to the looper of the thread that builds this
	 * view.
	 */
	private Handler debouncer = new Handler();

	public LogExcerciseSetTileRepsView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_reps);
	}

	@PIMethod private void setupRepsFieldView(DSEditText repsFieldView) {
		repsFieldView.getInputEditText().setOnFocusChangeListener(this);
	}

	@PIMethod private void setupMinusButtonView(ImageButton minusButtonView) {
		// Tints the button icon grey with SRC_ATOP. Buttons without a drawable skip the tint.
		Drawable d = minusButtonView.getDrawable();
		if (d != null) {
			d.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
		}

		// Registers this view as the long-press delegate, so long presses arrive in
		// onButtonLongPress.
		minusButtonView.setOnTouchListener(new LongPressGestureRecognizer(this));
		minusButtonView.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				Integer repCount = setForm.getRepNumber();
				// Clamped at zero, so 0 stays 0.
				repCount = Math.max(repCount - 1, 0);
				setForm.setRepNumber(repCount);

				populateField();
				notifySelectionDelegate("updated", "field", "");
			}
		});
	}

	@PIMethod private void setupPlusButtonView(ImageButton plusButtonView) {
		Drawable d = plusButtonView.getDrawable();
		if (d != null) {
			d.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
		}

		plusButtonView.setOnTouchListener(new LongPressGestureRecognizer(this));
		plusButtonView.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				Integer repCount = setForm.getRepNumber();
				// There is no upper bound on the count.
				repCount++;
				setForm.setRepNumber(repCount);

				populateField();
				notifySelectionDelegate("updated", "field", "");
			}
		});
	}

	@Override public void onButtonLongPress(View v) {
		// The view is matched by identity. Any view other than minusButtonView adds 10, and
		// subtracting clamps at zero, so 4 becomes 0.
		if (v == minusButtonView) {
			Integer repCount = setForm.getRepNumber();
			repCount = Math.max(repCount - 10, 0);
			setForm.setRepNumber(repCount);
		} else {
			Integer repCount = setForm.getRepNumber();
			repCount += 10;
			setForm.setRepNumber(repCount);
		}

		populateField();
		notifySelectionDelegate("updated", "field", "");
	}

	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		// Clearing pending posts means only the last focus change within 150 ms runs, so a quick
		// lose-then-regain sequence collapses into one call.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override public void run() {
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		// Gaining focus changes nothing. Only losing focus commits the text.
		if (hasFocus) {
			return;
		} else {
			String repsText = repsFieldView.getInputText();
			repsText = StringUtils.stringSanitize(repsText);
			// Text that does not parse gives -1 and is ignored. So does a negative number such as
			// "-5". populateField then puts the stored count back, so typing "abc" restores the
			// previous value.
			Integer repCount = NumberUtils.toInt(repsText, -1);
			if (repCount > -1) {
				setForm.setRepNumber(repCount);
			}

			notifySelectionDelegate("updated", "field", "");
			populateField();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override public void setData(final Map data) {
		super.setData(data);
		this.setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
		updateUi();
	}

	private void updateUi() {
		populateField();
	}

	private void populateField() {
		Integer repCount = this.setForm.getRepNumber();
		if (repCount == null) {
			repCount = 0;
		}

		String label = "reps";
		// Only a count of exactly 1 uses the singular, so 0 shows "reps".
		if (repCount == 1) {
			label = "rep";
		}

		// The field is written only when its text differs, so a field that already matches is left
		// untouched.
		if (!repsFieldView.getInputText().equals(repCount + "")) {
			repsFieldView.setInputText(repCount + "");
		}

		if (!repsFieldView.getLabel().equals(label)) {
			repsFieldView.setLabel(label);
		}
	}

}
