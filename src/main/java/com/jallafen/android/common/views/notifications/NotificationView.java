/*
 * Notification row filled by setObject from one NotificationObject: its text, its age relative to
 * now, a background colour chosen by read state, and an asynchronously loaded picture with the
 * default avatar as fallback.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.views.AsyncImageView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Row of the notifications popup: picture, text and age; unread ones stand out.
 */
public class NotificationView extends LinearLayout {
	private static final String TAG = "NotificationView";

	@PIView private AsyncImageView notificationImageView;
	@PIView private TextView notificationTextView;
	@PIView private TextView notificationTimeView;

	public NotificationView(Context context) {
		super(context);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_notification);
	}

	public void setObject(NotificationObject notification) {
		this.notificationTextView.setText(notification.getText());
		// getTime is in seconds, so it is multiplied by 1000 for DateUtils; e.g. 1700 s becomes
		// 1700000 ms before it is formatted as a span relative to now.
		this.notificationTimeView.setText(DateUtils.getRelativeTimeSpanString(notification.getTime() * 1000L));
		setBackgroundResource(notification.isRead() ? R.color.white : R.color.unread_notification_color);
		// The default avatar serves both as placeholder while loading and as the image on error,
		// so a missing or failed picture still shows an avatar.
		this.notificationImageView.setImage(notification.getImage())
				.setPlaceHolder(R.drawable.default_avatar)
				.setError(R.drawable.default_avatar)
				.load();
	}
}
