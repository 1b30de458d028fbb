/*
 * Debug log row filled from a map. A header line shows time, level and source, and the message
 * below it takes the debug error colour when the level is "error".
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * One line of the debug log: time, level and source above the message; errors in red.
 */
public class DebugLogLineCellView extends ItemView {
	private static final String TAG = "DebugLogLineCellView";

	@PIView private TextView headerTextView;
	@PIView private TextView messageTextView;

	public DebugLogLineCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
		super(context, selectionDelegate, messageDelegate);
	}

	@Override
	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_debug_log_line_cell);
	}

	@Override
	public void setData(Map data) {
		super.setData(data);

		Object timestamp = data.get("timestamp");
		// String.valueOf turns a missing level into the text "null", which is shown as is and
		// never matches "error".
		String level = String.valueOf(data.get("level"));
		// A missing or non-numeric timestamp gives an empty time. A number is read as epoch
		// milliseconds in the device's time zone, so 0 shows as 00:00:00.000 only where that zone
		// is UTC.
		String time = timestamp instanceof Number ? new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(((Number) timestamp).longValue())) : "";

		this.headerTextView.setText(time + " " + level + " " + data.get("source"));
		this.messageTextView.setText(String.valueOf(data.get("message")));
		this.messageTextView.setTextColor(getResources().getColor("error".equals(level) ? R.color.debug_error_color : R.color.black));
	}
}
