package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The push messages of one type shown so far, summed up in one system notification.
 */
public class DSNotification implements Serializable {

    private final List<String> messages = new ArrayList<String>();

    public void addNotification(DSInnerNotification notification) {
        // A null message is stored as "", so it still counts and getContentText never prints
        // "null".
        this.messages.add(notification.getMessage() == null ? "" : notification.getMessage());
    }

    public int getNotificationCount() {
        return this.messages.size();
    }

    /**
     * The messages, newest first, one a line.
     */
    public String getContentText() {
        StringBuilder text = new StringBuilder();
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            // The separator goes only between lines, so there is no leading or trailing newline.
            text.append(text.length() == 0 ? "" : "\n").append(this.messages.get(i));
        }
        return text.toString();
    }
}
