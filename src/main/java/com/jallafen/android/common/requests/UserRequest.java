/*
 * Sends the signed-in user's notification-read marks and settings updates through AppRequest, each
 * naming a RequestHelper endpoint. The settings answer or failure becomes a call on a
 * RequestReceiver, with the server's error text pulled out by errorMessage.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.RequestReceiver;
import com.lorretor.android.util.FZLog;

import java.util.HashMap;

/**
 * The signed-in user's requests made through AppRequest.
 */
public class UserRequest {

    private static final String TAG = "UserRequest";

    /**
     * Marks the user's notifications from one time to another (epoch seconds) read; nobody waits
     * for the answer.
     */
    public static void readNotifications(long from, long to) {
        // from and to become the "from" and "to" fields of the PUT, in that order. A failure only
        // reaches AppRequestCallback's default logging.
        AppRequest.execute(RequestHelper.READ_NOTIFICATIONS, true, new AppRequestCallback<Object>() {
            @Override
            public void onResponse(Object response) {
                FZLog.d(TAG, "notifications read");
            }
        }, "", from, to);
    }

    /**
     * Saves the user's settings (key -> 1/0); the receiver gets the server's answer, or the
     * server's error message.
     */
    public static void updateUserSettings(final RequestReceiver<JSONObject, String> receiver, HashMap<String, Integer> body) {
        AppRequest.execute(RequestHelper.UPDATE_USER_SETTINGS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                receiver.onObjectReceived(response);
            }

            @Override
            public void onError(VolleyError error, String errorBody) {
                receiver.onErrorReceived(UserRequest.errorMessage(error, errorBody));
            }
        }, "", body);
    }

    /**
     * Prefers the body's "error", then its "message", then the VolleyError's own message, then its
     * toString. For example, a body {"message":"Invalid key"} gives "Invalid key".
     */
    private static String errorMessage(VolleyError error, String errorBody) {
        try {
            JSONObject json = JSON.parseObject(errorBody);
            if (json != null && json.getString("error") != null) {
                return json.getString("error");
            }
            if (json != null && json.getString("message") != null) {
                return json.getString("message");
            }
        } catch (Exception e) {
            // A body that is not JSON, such as an HTML error page, falls through to the
            // VolleyError's text.
            FZLog.d(TAG, "error body is not JSON");
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }
}
