/*
 * Saves two settings through UserRequest, waits for the callback, and then reads users/settings
 * from the server to check that it stored them.
 */
package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The app's volley requests (AppRequest) against the stand-in server.
 */
public class AppRequestTest extends AppTestCase {
    @Test
    public void savedUserSettingsAreWhatTheServerThenShows() {
        this.signIn("client@example.com", "client123");
        HashMap<String, Integer> body = new HashMap<>();
        body.put("email_weekly_summary", 1);
        body.put("push_notifications", 0);

        // A one-slot array lets the anonymous receiver hand back either the success JSON or the
        // error string. An error would fail the cast at the first assertion.
        final Object[] saved = new Object[1];
        UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>() {
            @Override
            public void onObjectReceived(JSONObject object) {
                saved[0] = object;
            }

            @Override
            public void onErrorReceived(String error) {
                saved[0] = error;
            }
        }, body);
        // Runs the queued request so that a callback has fired before the asserts.
        this.settle();

        assertEquals(1, ((JSONObject) saved[0]).getIntValue("success"));
        // Ignore makes the server answer, so a cached copy cannot hide what was stored.
        JSONObject shown = (JSONObject) this.get("users/settings", Api.HTTPCachePolicy.Ignore).get(0)[1];
        assertEquals(1, shown.getIntValue("email_weekly_summary"));
        assertEquals(0, shown.getIntValue("push_notifications"));
    }
}
