/*
 * A list section header built on ItemView. setupUI inflates the header layout, which binds
 * textView. setData first hands the map to ItemView, then shows the map's "text" entry.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Sticky section header of a list; shows the header map's "text".
 */
public class SectionHeaderView extends ItemView {
	private static final String TAG = "SectionHeaderView";

	@PIView private TextView textView;

	public SectionHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_section_header);
	}

	@Override
	public void setData(Map data) {
		super.setData(data);
		// A null map or a missing "text" shows an empty label. Any other value is shown through
		// toString, so the number 5 reads "5".
		Object text = data == null ? null : data.get("text");
		this.textView.setText(text == null ? "" : text.toString());
	}
}
