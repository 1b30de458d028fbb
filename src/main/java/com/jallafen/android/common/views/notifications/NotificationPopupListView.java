/*
 * Dialog created for an activity that wraps one list view; callers supply the adapter and the item
 * click listener, and the empty-text view stands in for the list whenever the adapter has no rows.
 */
package com.jallafen.android.common.views.notifications;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;

/**
 * Popup listing the notifications.
 */
public class NotificationPopupListView extends Dialog {
	private static final String TAG = "NotificationPopupListView";

	private ListView listView;

	public NotificationPopupListView(MainActivity activity) {
		super(activity);
		setTitle(R.string.notification);
		setContentView(R.layout.view_notification_popup);
		this.listView = (ListView) findViewById(R.id.notificationListView);
		// Registering the empty view lets ListView switch between it and the list itself as the
		// adapter's count changes.
		this.listView.setEmptyView((TextView) findViewById(R.id.notificationEmptyView));
	}

	public void setAdapter(ListAdapter adapter) {
		this.listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listView.setOnItemClickListener(listener);
	}
}
