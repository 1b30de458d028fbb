package com.jallafen.android.common.services;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's volley requests (AppRequest) against the stand-in server.
 */
public class AppRequestTest extends AppTestCase
{
    /**
     * Runs the main looper until the answer (holder[0]) is in; volley calls are not counted by
     * settle().
     */
    private static void await(final Object[] holder) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (holder[0] == null && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("answer arrived", holder[0]);
    }

    @Test
    public void savedUserSettingsAreWhatTheServerThenShows() throws InterruptedException
    {
        this.signIn("client@example.com", "client123");
        HashMap<String, Integer> body = new HashMap<>();
        body.put("email_weekly_summary", 1);
        body.put("push_notifications", 0);

        final Object[] saved = new Object[1];
        UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>()
        {
            @Override
            public void onObjectReceived(JSONObject object)
            {
                saved[0] = object;
            }

            @Override
            public void onErrorReceived(String error)
            {
                saved[0] = error;
            }
        }, body);
        await(saved);

        assertEquals(1, ((JSONObject) saved[0]).getIntValue("success"));
        final Object[] shown = new Object[1];
        Api.getInstance().get(Api.getInstance().urlWithPath("users/settings", null), null, Api.HTTPCachePolicy.Ignore, (error, response) -> shown[0] = response.getJson());
        this.settle();
        assertEquals(1, ((JSONObject) shown[0]).getIntValue("email_weekly_summary"));
        assertEquals(0, ((JSONObject) shown[0]).getIntValue("push_notifications"));
    }

    @Test
    public void badgesComeFromAGetOfBadgesWithoutSignIn() throws InterruptedException
    {
        final Object[] badges = new Object[1];
        AppRequest.getBadges((result, error, errorBody) -> badges[0] = error != null ? error : result);
        await(badges);

        assertEquals(new JSONArray(this.server.records("badges")), badges[0]);
    }
}
