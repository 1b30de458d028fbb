package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Someone the user may send a message to (a trainer). The id is kept as text, as the Ask screen
 * sends it as receiver_id.
 */
public class Recipient implements Serializable {
    protected String recipientId = "";
    protected String name = "";

    public Recipient(JSONObject json) {
        // A numeric id is read as its text; an absent id stays empty.
        if (json.getString("id") != null) {
            this.recipientId = json.getString("id");
        }
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }
    }

    public String getRecipientId() {
        return this.recipientId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Resolves with the response whose result is the List of Recipient.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("recipients", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Recipient.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
