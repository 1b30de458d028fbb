package com.jallafen.android.common.responses;

import com.jallafen.android.common.push.DSInnerNotification;
import com.lorretor.android.util.StringUtils;

/**
 * Maps push messages to the type key they are grouped under.
 */
public class NotificationResponseHelper {

    public static final String DEFAULT_NOTIFICATION_TYPE = "general";

    /**
     * The group a push message is shown in: its "type", or "general" when it names none.
     */
    public static String getNotificationTypeForNotification(DSInnerNotification notification) {
        String type = notification.getType();
        // Both a null and an empty type fall back to "general", so every message lands in a group.
        return StringUtils.stringNotNullOrEmpty(type) ? type : DEFAULT_NOTIFICATION_TYPE;
    }
}
