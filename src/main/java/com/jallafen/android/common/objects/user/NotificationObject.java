package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A notification for the user, kept in the local store: its text, picture, the link it opens,
 * when it was sent (epoch seconds) and whether the user has read it.
 */
public class NotificationObject implements Serializable {
    /**
     * These defaults hold when a key is missing or null, so getId, getText, getImage and getLink
     * never return null.
     */
    protected Long id = 0L;
    protected long time;
    protected String text = "";
    protected String image = "";
    protected String link = "";
    protected boolean read;

    public NotificationObject(JSONObject json) {
        // getLong returns a boxed Long, null when the key is absent. Assigning that null to the
        // primitive time would throw on unboxing.
        if (json.getLong("id") != null) {
            this.id = json.getLong("id");
        }
        if (json.getLong("time") != null) {
            this.time = json.getLong("time");
        }
        if (json.getString("text") != null) {
            this.text = json.getString("text");
        }
        if (json.getString("image") != null) {
            this.image = json.getString("image");
        }
        if (json.getString("link") != null) {
            this.link = json.getString("link");
        }
        // A missing or null "read" counts as unread.
        this.read = json.getBooleanValue("read");
    }

    public Long getId() {
        return this.id;
    }

    public long getTime() {
        return this.time;
    }

    public String getText() {
        return this.text;
    }

    public String getImage() {
        return this.image;
    }

    public String getLink() {
        return this.link;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
