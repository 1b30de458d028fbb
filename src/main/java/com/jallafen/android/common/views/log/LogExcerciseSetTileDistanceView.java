package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

/**
 * Tile for a set's distance, typed in the set's current display unit; the unit button cycles
 * through the units the set form offers.
 */
public class LogExcerciseSetTileDistanceView extends LogExcerciseSetTileView implements View.OnFocusChangeListener {
	private static final String TAG = LogExcerciseSetTileDistanceView.class.getSimpleName();

	@PIView private DSEditText distanceFieldView;
	@PIView private Button unitButtonView;

	private Handler debouncer = new Handler();

	public LogExcerciseSetTileDistanceView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_distance);
	}

	@PIMethod private void setupDistanceFieldView(DSEditText fieldView) {
		// The listener goes on the inner edit text, whose focus is what changes while typing.
		fieldView.getInputEditText().setOnFocusChangeListener(this);
		fieldView.setAsDecimal();
	}

	@PIMethod private void onClickUnitButtonView() {
		// The stored distance stays in feet; only the unit it is shown and typed in changes.
		setForm.switchCurrentDistanceUnitType();

		populateField();
		// The field is refreshed first so it already shows the converted value when the owner is
		// told of the change.
		notifySelectionDelegate("updated", "field", "");
	}

	@Override public void onFocusChange(final View v, final boolean hasFocus) {
		// Only the settled focus state within 150 ms is handled.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override public void run() {
				onFocusChangeDebounced(v, hasFocus);
			}
		}, 150);
	}

	private void onFocusChangeDebounced(View v, boolean hasFocus) {
		// Only the loss of focus commits the typed value.
		if (hasFocus) {
			return;
		}

		// An emptied field keeps the stored distance, which is written back below.
		String distanceText = StringUtils.stringSanitize(distanceFieldView.getInputText());
		if (StringUtils.stringNotNullOrEmpty(distanceText)) {
			// The typed number is in the display unit and is converted before it is stored.
			setForm.setDistance(setForm.extractFromDisplayDistance(distanceText));
		}

		notifySelectionDelegate("updated", "field", "");
		// Rewriting the field from the form makes it show the stored value in the form's display
		// format.
		populateField();
	}

	@SuppressWarnings("rawtypes")
	@Override public void setData(final Map data) {
		super.setData(data);
		// The data must carry "setForm"; every later read of the field relies on it.
		this.setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
		populateField();
	}

	private void populateField() {
		// A zero or negative distance is shown as "0".
		String distanceText = setForm.getDistance() > 0 ? setForm.displayDistanceValue() : "0";
		String label = setForm.displayDistanceUnit();

		// Written only when different, so typing is not disturbed.
		if (!distanceFieldView.getInputText().equals(distanceText)) {
			distanceFieldView.setInputText(distanceText);
		}

		// The label stays empty because the unit is shown on the button.
		distanceFieldView.setLabel("");
		unitButtonView.setText(label);
	}
}
