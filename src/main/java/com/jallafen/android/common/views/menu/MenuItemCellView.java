/*
 * Drawer list row that inflates its layout and shows the string form of the data map's "name"
 * entry, or blank text when the entry is missing; the whole map is also handed to the ItemView
 * base class.
 */
package com.jallafen.android.common.views.menu;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Drawer row; shows the row's "name" (the list's item click reads its "tap").
 */
public class MenuItemCellView extends ItemView {
	private static final String TAG = "MenuItemCellView";

	@PIView private TextView nameTextView;

	public MenuItemCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_menu_item_cell);
	}

	@Override
	public void setData(Map data) {
		super.setData(data);
		Object name = data.get("name");
		// toString lets non-string values such as numbers be shown, and a missing name replaces
		// text left by an earlier setData call.
		this.nameTextView.setText(name == null ? "" : name.toString());
	}
}
