package com.jallafen.android.common.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;

/**
 * The timers' alarm: armed with the time until the alert should start, it then posts a
 * notification with sound (and vibration while the user's rest-timer setting has it on), which
 * plays for about SERVICES_ALARM_ALERT_DURATION_SECONDS and so ends as the timer runs out. One
 * alarm at a time; arming again replaces it.
 */
public class Alarm implements AlarmManager.OnAlarmListener {

    /**
     * Also used below as the notification's timeout, so the sound stops after this many seconds.
     */
    public static final Integer SERVICES_ALARM_ALERT_DURATION_SECONDS = 5;

    private static final String TAG = "services::alarm";
    private static final String CHANNEL_ID = "services::alarm";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A single instance matters because AlarmManager matches a listener alarm by the listener
     * object, so disarm() cancels what arm() set.
     */
    private static Alarm instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String label;

    public static synchronized Alarm getInstance() {
        if (Alarm.instance == null) {
            Alarm.instance = new Alarm();
        }
        return Alarm.instance;
    }

    /**
     * @param millis - time from now until the alert; zero or less alerts at once
     * @param label - title of the alert
     */
    public void arm(long millis, String label) {
        // Cancels any earlier alarm first, so only the latest time and label apply.
        this.disarm();
        this.label = label;
        // The elapsed-realtime clock ignores wall-clock changes, and WAKEUP fires even while the
        // device sleeps. onAlarm runs on the main thread through the handler.
        this.alarmManager().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(millis, 0L), TAG, this, this.handler);
    }

    public void disarm() {
        this.alarmManager().cancel(this);
    }

    @Override
    public void onAlarm() {
        Context context = Application.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read when the alert fires, not when it was armed, so a setting changed in between
        // applies.
        boolean vibrate = UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired();
        // A channel keeps the vibration it was made with, so each setting has a channel of its own.
        String channelId = vibrate ? CHANNEL_ID : CHANNEL_ID + "::no-vibration";
        // Channels exist only from API 26; older versions use the builder's defaults and priority
        // instead. The channel is created again on every alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(this.label)
                .setContentText(context.getString(R.string.alarm_alert_message))
                .setDefaults(vibrate ? NotificationCompat.DEFAULT_ALL : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTimeoutAfter(SERVICES_ALARM_ALERT_DURATION_SECONDS * 1000L)
                .setAutoCancel(true);
        // The fixed id replaces an earlier alert that is still shown.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) Application.getInstance().getSystemService(Context.ALARM_SERVICE);
    }
}
