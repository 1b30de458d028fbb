/*
 * Wraps an editable text field for a block workout's name: it inflates its layout, lets callers
 * fill the field with setName, and reads the current edited text back with getName.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class EditBlockWorkoutNameCellView extends ItemView {
	private static final String TAG = EditBlockWorkoutNameCellView.class.getSimpleName();

	@PIView private EditText textEditView;

	public EditBlockWorkoutNameCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
			MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_edit_block_workout_name_cell);
	}

	public void setName(String name) {
		textEditView.setText(name);
	}

	public String getName() {
		// Appending an empty string turns the field's Editable into a plain String of its current
		// contents.
		return textEditView.getText() + "";
	}

}
