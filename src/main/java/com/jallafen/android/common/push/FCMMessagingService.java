/*
 * Handles Firebase push messages and turns them into one system notification. A message is dropped
 * unless user settings are cached and push notifications are on in them. Otherwise its data map is
 * wrapped in a DSInnerNotification. Messages are grouped by type in NotificationDataCache: each
 * new one is added to the cached DSNotification for its type. That group's count and combined text
 * then fill the notification's number and expanded text. Tapping the notification opens
 * MainActivity with the message URL as an extra.
 */
package com.jallafen.android.common.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";
    private NotificationManager mManager;

    @Override
    public void onMessageReceived(final RemoteMessage message) {

        // Until settings are cached the push preference cannot be read, so the message is
        // discarded rather than shown.
        if (!UserSettingsCache.getSharedInstance().hasData()) {
            return;
        } else {
            if (!UserSettingsCache.getSharedInstance().getData().isPush_notifications()) {
                return;
            }
        }

        Log.d(TAG, "Message Data: " + message.getData());
        DSInnerNotification notification = new DSInnerNotification(message.getData());
        sendNotification(notification);
    }

    /**
     * Used both when creating the channel and in the builder. On Android O and later, a
     * notification posted to a channel id that was never created is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.affirmationgym.fatloss.own.FCMMessagingService";

    private void sendNotification(DSInnerNotification innerNotification) {
        final Context context = Application.getInstance();
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating a channel whose id already exists keeps that
        // channel, so doing this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "All Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("All Notifications");

            mManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notificationUrl", innerNotification.getUrl());

        // The request code is the low 28 bits of the current time, for example 0 to 268435455,
        // which keeps it non-negative. FLAG_CANCEL_CURRENT drops any earlier intent with the same
        // code, so the newest URL is delivered.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentText(innerNotification.getMessage())
                .setContentTitle(innerNotification.getTitle())
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(resultPendingIntent);

        String type = NotificationResponseHelper.getNotificationTypeForNotification(innerNotification);
        // The cache returns null for the first message of a type, and a fresh group is started
        // below.
        DSNotification notification = (DSNotification) NotificationDataCache.getSharedInstance().getData().get(type);
        if (notification == null) {
            notification = new DSNotification();
        }

        notification.addNotification(innerNotification);

        // The group is written back so that the next message of the same type adds to it instead
        // of starting over.
        NotificationDataCache.getSharedInstance().put(type, notification);

        int count = notification.getNotificationCount();
        String message = notification.getContentText();
        mBuilder.setNumber(count)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Every notification is posted with id 0, so each new one replaces the one shown before,
        // whatever its type.
        mManager.notify(0, mBuilder.build());
    }

}
