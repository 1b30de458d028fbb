/*
 * Shows each e-mail notification entry of the settings object as a row with a title and a switch.
 * The list is read from the settings object on every call, so changes to it show after
 * notifyDataSetChanged. A toggle writes the new state into the entry before the optional listener
 * hears of it, so the settings object is already current when that listener runs.
 */
package com.jallafen.android.common.adapters.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.views.TextSwitchView;

/**
 * The e-mail kinds of a settings object as switch rows; a toggle changes the object and is handed
 * to the listener.
 */
public class EmailNotificationsAdapter extends BaseAdapter {
	private static final String TAG = "EmailNotificationsAdapter";

	private final UserSettingsObject settings;
	private CompoundButton.OnCheckedChangeListener listener;

	public EmailNotificationsAdapter(UserSettingsObject settings) {
		this.settings = settings;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.settings.getEmailNotifications().size();
	}

	@Override
	public EmailNotificationObject getItem(int position) {
		return this.settings.getEmailNotifications().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextSwitchView view = convertView instanceof TextSwitchView ? (TextSwitchView) convertView : new TextSwitchView(parent.getContext());
		final EmailNotificationObject item = getItem(position);

		// Cleared before setChecked, so restoring a recycled row's state does not fire the handler
		// of the row it showed before and flip that entry.
		view.setOnCheckedChangeListener(null);
		view.setText(item.getTitle());
		view.setChecked(item.isSelected());
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The handler was replaced above, so a recycled view writes only to the entry it
				// shows now.
				item.setSelected(isChecked);
				if (listener != null) {
					listener.onCheckedChanged(button, isChecked);
				}
			}
		});
		return view;
	}
}
