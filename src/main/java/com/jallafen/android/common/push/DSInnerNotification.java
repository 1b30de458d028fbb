package com.jallafen.android.common.push;

import java.util.Map;

/**
 * One push message, read from its data payload: title, message, url (opened on tap) and type
 * (the group it is shown in).
 */
public class DSInnerNotification {

    private final Map<String, String> data;

    /**
     * Keeps the map itself, so later changes to it show in the getters. A missing key reads as
     * null.
     */
    public DSInnerNotification(Map<String, String> data) {
        this.data = data;
    }

    public String getTitle() {
        return this.data.get("title");
    }

    public String getMessage() {
        return this.data.get("message");
    }

    public String getUrl() {
        return this.data.get("url");
    }

    public String getType() {
        return this.data.get("type");
    }
}
