/*
 * Models a message conversation parsed from a fastjson object, and offers static calls that reach
 * the conversations and messages endpoints through the Api singleton. Each static call wraps the
 * callback-style Api request in a jdeferred Deferred. It rejects with the thrown error, or
 * resolves with the ApiResponse, in index and show after replacing its result with parsed
 * Conversation data. The instance helpers work from the participants and messages lists that the
 * constructor fills.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class Conversation implements Serializable {
    /**
     * These defaults stand in for any key missing from the JSON: id 0, an empty subject and empty
     * lists, and the epoch for both timestamps.
     */
    protected Long conversationId = 0L;
    protected String subject = "";
    protected List<Long> participants = new ArrayList<>();
    protected List<Message> messages = new ArrayList<>();
    protected DateTime createdAt = new DateTime(0l);
    protected DateTime updatedAt = new DateTime(0l);

    public Long getConversationId() {
        return conversationId;
    }

    public String getSubject() {
        return subject;
    }

    public List<Long> getParticipants() {
        return participants;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Each key is copied only when present, so an absent key keeps the field default instead of
     * becoming null.
     */
    public Conversation(JSONObject param) {
        if(param.getLong("id") != null) {
            this.conversationId = param.getLong("id");
        }

        if(param.getString("subject") != null) {
            this.subject = param.getString("subject");
        }

        if(param.getJSONArray("participants") != null) {
            JSONArray participants = param.getJSONArray("participants");
            for (int i = 0; i < participants.size(); i++) {
                // Participant ids are appended in array order, and secondaryPeerId relies on that
                // order for its fallback.
                Long participant = participants.getLong(i);
                this.participants.add(participant);
            }
        }

        if(param.getJSONArray("messages") != null) {
            JSONArray messages = param.getJSONArray("messages");

            for (int i = 0; i < messages.size(); i++) {
                JSONObject json = messages.getJSONObject(i);
                this.messages.add(new Message(json));
            }
        }

        if(param.getLong("created_at") != null) {
            Long val = param.getLong("created_at");
            if(val != null) {
                // Timestamps arrive in seconds and are scaled to milliseconds for DateTime, so
                // 1000 becomes 1000000 ms.
                this.createdAt = new DateTime(val * 1000l);
            }
        }

        if(param.getLong("updated_at") != null) {
            Long val = param.getLong("updated_at");
            if(val != null) {
                this.updatedAt = new DateTime(val * 1000l);
            }
        }

    }

    /**
     * Returns the first participant who is not the current user. If every participant is the
     * current user, the first participant is returned, and null comes back for an empty list. With
     * participants [7, 12] and current user 7 the answer is 12; with [7] it is 7.
     */
    public Long secondaryPeerId() {
        Long myId = User.currentUser().getUserId();
        for(Long id : this.participants) {
            if(!id.equals(myId)) {
                return id;
            }
        }
        if(this.participants != null && this.participants.size() > 0) {
            return this.participants.get(0);
        }
        return null;
    }


    /**
     * Gathers the sender and receiver ids of every message, and the set drops duplicates. A
     * two-person thread with many messages therefore gives two ids.
     */
    public Set<Long> userIds() {
        Set<Long> result = new HashSet<>();

        for(Message m : this.messages) {
            result.add(m.senderId);
            result.add(m.receiverId);
        }

        return result;
    }


    /**
     * Fetches the conversation list with the given cache policy, then replaces the response result
     * with a list of Conversation objects built from the returned JSON array.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        String url = Api.getInstance().urlWithPath("conversations", null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse result) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    result.setResult(Api.jsonArrayToList((JSONArray) result.getJson(), Conversation.class));
                    deferred.resolve(result);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise show(Object param, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // A null params map is swapped for an empty one before the request. index passes its
        // params through unchanged.
        if(params == null) {
            params = new HashMap<String, Object>();
        }

        // The param is joined to the path by string concatenation, so its toString is used: 42
        // gives "conversations/42".
        String url = Api.getInstance().urlWithPath("conversations/" + param, null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse result) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    JSONObject json = (JSONObject) result.getJson();
                    Conversation object = new Conversation(json);
                    result.setResult(object);
                    deferred.resolve(result);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Posts to the messages endpoint, not conversations, and resolves with the raw response
     * without parsing it.
     */
    public static Promise create(Map<String, Object> data) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("messages", null);

        Api.getInstance().post(url, data, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse result) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(result);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise delete(Long id) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("conversations/" + id, null);
        Api.getInstance().delete(url, null, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, final Api.ApiResponse result) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(result);
                    // After a successful delete, the list is requested again with the Ignore cache
                    // policy. The promise from that request is discarded, so callers are not told
                    // when it finishes.
                    index(null, Api.HTTPCachePolicy.Ignore);
                }
            }
        });

        return deferred.promise();
    }
}
