/*
 * Models a calendar entry parsed from a fastjson object. Helpers read its date and its free-form
 * data object. Static calls list, add, remove and move entries through the Api singleton's
 * calendar endpoints. Every static call turns the Api callback into a jdeferred promise that
 * rejects with the thrown error or resolves with the ApiResponse, and only index replaces the
 * result with parsed Event objects. Two events are equal when they refer to the same object id and
 * type.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class Event implements Serializable {
    protected Boolean completed = false;
    protected Long ownerId = 0L;
    protected Long objectId = 0L;
    protected String objectType = "";
    protected String affinity = "";
    protected String text = "";
    protected String imageUrl = "";
    /**
     * A free-form payload kept as JSON. planWorkoutId and url read keys from it when called, not
     * at parse time.
     */
    protected JSONObject data = new JSONObject();
    /**
     * Stays at the epoch day unless a date key is parsed.
     */
    protected LocalDate date = new LocalDate(0l);
    /**
     * Filled by EventAction.entitiesWithJson from the JSON actions object, and stays empty when
     * that key is absent.
     */
    protected Map<String, EventAction> actions = new HashMap<>();

    public Boolean getCompleted() {
        return completed;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getAffinity() {
        return affinity;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LocalDate getDate() {
        return date;
    }

    public Map<String, EventAction> getActions() {
        return actions;
    }

    /**
     * Copies each key only when present, so absent keys leave the defaults above. The JSON key
     * "image" feeds imageUrl.
     */
    public Event(JSONObject param) {
        if(param.getBoolean("completed") != null) {
            this.completed = param.getBoolean("completed");
        }

        if(param.getLong("owner_id") != null) {
            this.ownerId = param.getLong("owner_id");
        }

        if(param.getLong("object_id") != null) {
            this.objectId = param.getLong("object_id");
        }

        if(param.getString("object_type") != null) {
            this.objectType = param.getString("object_type");
        }

        if(param.getString("affinity") != null) {
            this.affinity = param.getString("affinity");
        }

        if(param.getString("text") != null) {
            this.text = param.getString("text");
        }

        if(param.getString("image") != null) {
            this.imageUrl = param.getString("image");
        }

        if(param.getJSONObject("data") != null) {
            this.data = param.getJSONObject("data");
        }

        if(param.getLong("date") != null) {
            Long val = param.getLong("date");
            if(val != null) {
                // The date arrives in seconds, is scaled to milliseconds and is read as a calendar
                // day in UTC. So 86400 gives the day after the epoch whatever the device time zone
                // is.
                this.date = new LocalDate(val * 1000l, DateTimeZone.UTC);
            }
        }

        if(param.getJSONObject("actions") != null) {
            this.actions = EventAction.entitiesWithJson(param.getJSONObject("actions"));
        }

    }

    /**
     * Prefers copied_from_plan_workout_id over plan_workout_id, and returns 0 when data has
     * neither key.
     */
    public Long planWorkoutId () {
        if(data.getLong("copied_from_plan_workout_id") != null) {
            return data.getLong("copied_from_plan_workout_id");
        } else if(data.getLong("plan_workout_id") != null) {
            return data.getLong("plan_workout_id");
        }

        return 0l;
    }

    /**
     * Returns null when the data object has no url key.
     */
    public String url() {
        return data.getString("url");
    }

    /**
     * Formats the stored day with a Joda pattern in UTC, the same zone the constructor used to
     * build it. A pattern such as "yyyy-MM-dd" yields year, month and day.
     */
    public String formatEventDate(String format) {
        return DateTimeFormat.forPattern(format).withZoneUTC().print(this.date);
    }

    /**
     * Equality depends only on objectId and objectType. Two entries for the same object on
     * different days, or with different text, compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;

        Event rhs = (Event) o;

        if(!rhs.objectId.equals(this.objectId) || !rhs.objectType.equals(this.objectType)) {
            return false;
        }

        return true;
    }

    /**
     * Requests the calendar list with the given params and cache policy, and converts the returned
     * JSON array into Event objects before resolving.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar", null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    apiResponse.setResult(Api.jsonArrayToList((JSONArray) apiResponse.getJson(), Event.class));
                    deferred.resolve(apiResponse);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Adds an entry by POST to calendar/add and resolves with the unparsed response.
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/add", null);

        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(apiResponse);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Removal sends the params with an HTTP DELETE to calendar/remove; no id goes into the path.
     */
    public static Promise delete(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/remove", null);

        Api.getInstance().delete(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(apiResponse);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Moving an entry uses PUT on calendar/move, and like create and delete it resolves with the
     * raw response.
     */
    public static Promise move(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("calendar/move", null);

        Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(apiResponse);
                }
            }
        });

        return deferred.promise();
    }
}
