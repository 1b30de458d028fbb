package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.EmailNotificationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's notification settings as the server keeps them: push notifications, vibration when a
 * rest timer ends, and the e-mails the user opted in to (the keys starting with "email_"). A new
 * object (nothing loaded yet) has everything off.
 */
public class UserSettingsObject implements Serializable, Cloneable {
    protected boolean push_notifications;
    protected boolean vibrate_on_timer_expired;
    protected List<EmailNotificationObject> emailNotifications = new ArrayList<>();

    public UserSettingsObject() {
    }

    /**
     * Reads the flat settings object, e.g. {push_notifications: 1, vibrate_on_timer_expired: 0,
     * email_messages: 1}; flags may be booleans or 0/1.
     */
    public UserSettingsObject(JSONObject json) {
        this.push_notifications = json.getBooleanValue("push_notifications");
        this.vibrate_on_timer_expired = json.getBooleanValue("vibrate_on_timer_expired");
        for (String key : json.keySet()) {
            if (key.startsWith("email_")) {
                this.emailNotifications.add(new EmailNotificationObject(key, json.getBooleanValue(key)));
            }
        }
    }

    public boolean isPush_notifications() {
        return this.push_notifications;
    }

    public void setPush_notifications(boolean push_notifications) {
        this.push_notifications = push_notifications;
    }

    public boolean isVibrate_on_timer_expired() {
        return this.vibrate_on_timer_expired;
    }

    public void setVibrate_on_timer_expired(boolean vibrate_on_timer_expired) {
        this.vibrate_on_timer_expired = vibrate_on_timer_expired;
    }

    /**
     * A copy whose flags change apart from this object's; the e-mail list is shared, as the e-mails
     * screen saves each change at once.
     */
    @Override
    public UserSettingsObject clone() {
        try {
            return (UserSettingsObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The e-mail kinds in the server's order; changing one's selection changes this object.
     */
    public List<EmailNotificationObject> getEmailNotifications() {
        return this.emailNotifications;
    }
}
