/*
 * Drawer section header that shows the data map's "text" entry as a string, or empty text when the
 * map or the entry is null.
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
 * Section header of the drawer list; shows the header's "text".
 */
public class MenuSectionHeaderView extends ItemView {
	private static final String TAG = "MenuSectionHeaderView";

	@PIView private TextView headerTextView;

	public MenuSectionHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_menu_section_header);
	}

	@Override
	public void setData(Map data) {
		super.setData(data);
		// A null map is checked here before reading, so a missing map gives an empty header rather
		// than failing on get.
		Object text = data == null ? null : data.get("text");
		this.headerTextView.setText(text == null ? "" : text.toString());
	}
}
