/*
 * Debug list row with two buttons, each reporting a "pressed" "button" event to the selection
 * delegate with "email" or "reset" as the value.
 */
package com.jallafen.android.common.views;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Debug row with the email and reset buttons.
 */
public class DebugActionsCellView extends ItemView {
	private static final String TAG = "DebugActionsCellView";

	public DebugActionsCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_debug_actions_cell);
	}

	@PIMethod
	private void onClickEmailButton() {
		// The value string is the only thing the receiver has to tell the two buttons apart.
		notifySelectionDelegate("pressed", "button", "email");
	}

	@PIMethod
	private void onClickResetButton() {
		notifySelectionDelegate("pressed", "button", "reset");
	}
}
