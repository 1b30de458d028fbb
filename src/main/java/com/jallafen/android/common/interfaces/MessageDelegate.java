package com.jallafen.android.common.interfaces;

/**
 * Receives named messages (with any payload) from cells, views and data sources.
 */
public interface MessageDelegate {
    /**
     * The name tells the receiver what kind of object data holds.
     */
    void handleMessage(String name, Object data);
}
