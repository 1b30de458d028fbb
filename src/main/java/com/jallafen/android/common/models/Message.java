/*
 * Builds one conversation message from JSON: ids are copied as given, the body defaults to empty
 * text, each attachment object becomes a MessageAttachment in array order, and updated_at is
 * turned from seconds into a DateTime. Nothing here fetches or sends; the getters hand out the
 * parsed values.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One message of a conversation (epoch-second timestamps, HTML body, attached files).
 */
public class Message implements Serializable {
    protected Long senderId;
    protected Long receiverId;
    protected String body = "";
    protected List<MessageAttachment> attachments = new ArrayList<>();
    /**
     * The epoch is kept when updated_at is absent.
     */
    protected DateTime updatedAt = new DateTime(0L);

    public Message(JSONObject json) {
        // Unlike the other fields, both ids stay null when missing.
        this.senderId = json.getLong("sender_id");
        this.receiverId = json.getLong("receiver_id");
        if (json.getString("body") != null) {
            this.body = json.getString("body");
        }
        if (json.getJSONArray("attachments") != null) {
            JSONArray array = json.getJSONArray("attachments");
            for (int i = 0; i < array.size(); i++) {
                this.attachments.add(new MessageAttachment(array.getJSONObject(i)));
            }
        }
        if (json.getLong("updated_at") != null) {
            // The server sends seconds and DateTime takes milliseconds: 90 becomes 90,000 ms.
            this.updatedAt = new DateTime(json.getLong("updated_at") * 1000L);
        }
    }

    public Long getSenderId() {
        return this.senderId;
    }

    public String getBody() {
        return this.body;
    }

    public DateTime getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * The live list is returned, so a caller's changes show up in this message.
     */
    public List<MessageAttachment> getAttachments() {
        return this.attachments;
    }

    /**
     * A file attached to a message: where to fetch it and its name.
     */
    public static class MessageAttachment implements Serializable {
        protected String url = "";
        protected String filename = "";

        /**
         * Each of url and filename stays empty text when its key is missing.
         */
        public MessageAttachment(JSONObject json) {
            if (json.getString("url") != null) {
                this.url = json.getString("url");
            }
            if (json.getString("filename") != null) {
                this.filename = json.getString("filename");
            }
        }

        public String getUrl() {
            return this.url;
        }

        public String getFilename() {
            return this.filename;
        }
    }
}
