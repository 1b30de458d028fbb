/*
 * Keeps one notification per type in a map serialized to disk, read and rewritten whole on each
 * change. All methods share the instance lock, so one put's read, modify and write steps are not
 * interleaved with another put on the same instance.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.push.DSNotification;

import java.util.HashMap;

/**
 * The push notifications shown so far, grouped by type (type -> DSNotification), kept across
 * restarts until delete().
 */
public class NotificationDataCache {

    private static NotificationDataCache instance;

    private final ObjectFile file = new ObjectFile("NotificationDataCache");

    public static synchronized NotificationDataCache getSharedInstance() {
        if (instance == null) {
            instance = new NotificationDataCache();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized HashMap<String, Object> getData() {
        HashMap<String, Object> data = (HashMap<String, Object>) this.file.read();
        // A missing or unreadable file gives a new empty map, so put always has a map to add to.
        return data != null ? data : new HashMap<String, Object>();
    }

    public synchronized void put(String type, DSNotification notification) {
        HashMap<String, Object> data = this.getData();
        data.put(type, notification);
        this.file.write(data);
    }

    public synchronized void delete() {
        this.file.delete();
    }
}
