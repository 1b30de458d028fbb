/*
 * Reads the user settings object once in onCreate and hands it to a switch adapter that is rebuilt
 * each time the view is created. Any switch change calls save. save runs only with a signed-in
 * user and network, and builds the request body from every adapter row plus two flags from the
 * same settings object. A success reply writes that object back to the cache. A failure reply or a
 * request error ends in an error dialog.
 */
package com.jallafen.android.common.fragments.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.HashMap;

/**
 * Switches for the e-mails the user gets; each change is saved to the server at once (with the
 * push and vibrate flags, as the settings screen sends them) and kept in UserSettingsCache.
 */
public class EmailNotificationsFragment extends AppFragment {
	private static final String TAG = "EmailNotificationsFragment";

	@PIView private ListView listView;

	private UserSettingsObject settings;
	private EmailNotificationsAdapter emailNotificationsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayout = R.layout.fragment_select;
		mTitle = getString(R.string.email_notifications);
		// This same object goes to the adapter and, after a successful save, back into the cache.
		this.settings = UserSettingsCache.getSharedInstance().getData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.emailNotificationsAdapter = new EmailNotificationsAdapter(this.settings);
		this.emailNotificationsAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Each change sends the full set of values, not just the switch that moved.
				save();
			}
		});
		this.listView.setAdapter(this.emailNotificationsAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
		getMainActivity().hideBottomBar();
	}

	private void save() {
		// No request is made unless a signed-in user and network are available.
		if (!canPerformActionWithLoggedInAndNetwork()) {
			return;
		}

		HashMap<String, Integer> body = new HashMap<String, Integer>();
		for (int i = 0; i < this.emailNotificationsAdapter.getCount(); i++) {
			// Example: items with keys a (selected) and b (not selected) give a=1 and b=0; if two
			// items share a key, the later one's value wins.
			body.put(this.emailNotificationsAdapter.getItem(i).getKey(), this.emailNotificationsAdapter.getItem(i).isSelected() ? 1 : 0);
		}
		// These two flags come from the settings object, not from the list rows.
		body.put("push_notifications", this.settings.isPush_notifications() ? 1 : 0);
		body.put("vibrate_on_timer_expired", this.settings.isVibrate_on_timer_expired() ? 1 : 0);

		UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>() {
			@Override
			public void onObjectReceived(JSONObject object) {
				// A reply can arrive without a transport error and still report failure; only a
				// success reply updates the cache.
				if (UserResponseHelper.isSuccess(object)) {
					UserSettingsCache.getSharedInstance().setData(settings);
				} else {
					failed(getString(R.string.alert_updating_email_notifications_failed));
				}
			}

			@Override
			public void onErrorReceived(String error) {
				failed(error);
			}
		}, body);
	}

	private void failed(String message) {
		// When getMainActivity returns null, the message is dropped and no dialog is shown.
		if (getMainActivity() != null) {
			getMainActivity().getDialogModule().makeDialog(message, getString(R.string.alert_generic_error_title), null);
		}
	}
}
