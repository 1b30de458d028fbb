package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;

import org.jdeferred.Promise;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in, sign-up and password recovery through User against the stand-in server.
 */
public class UserTest extends AppTestCase
{
    /**
     * Waits for the promise and gives what it ended with: [done result, fail rejection].
     */
    private Object[] outcome(final Promise promise)
    {
        final Object[] outcome = new Object[2];
        promise.done(result -> outcome[0] = result).fail(rejection -> outcome[1] = rejection);
        this.settle();
        assertTrue("promise ended", promise.isResolved() || promise.isRejected());
        return outcome;
    }

    private static JSONObject credentials(final String email, final String password)
    {
        JSONObject credentials = new JSONObject();
        credentials.put("email", email);
        credentials.put("password", password);
        return credentials;
    }

    /**
     * What an Api GET of users/settings gives: [error, response]; the server answers it only for
     * a valid API-TOKEN.
     */
    private Object[] getOwnSettings()
    {
        final Object[] answer = new Object[2];
        Api api = Api.getInstance();
        api.get(api.urlWithPath("users/settings", null), null, Api.HTTPCachePolicy.Ignore, (error, response) ->
        {
            answer[0] = error;
            answer[1] = response;
        });
        this.settle();
        return answer;
    }

    @Test
    public void signInKeepsTheUserAndItsTokenAcrossARestart()
    {
        this.outcome(User.login(credentials("client@example.com", "client123")));

        User user = User.currentUser();
        assertEquals(2L, user.getUserId().longValue());
        assertEquals("client@example.com", user.getEmail());
        String token = user.getAuthToken();
        assertFalse(token.isEmpty());
        Object[] answer = this.getOwnSettings();
        assertNull(answer[0]);
        assertEquals(200, ((Api.ApiResponse) answer[1]).getStatusCode());

        // a new process: nothing in memory, the prefs as they were
        User.currentUser = null;
        RuntimeEnvironment.getApplication().onCreate();
        this.settle();
        assertEquals(2L, User.currentUser().getUserId().longValue());
        assertEquals(token, User.currentUser().getAuthToken());
        assertNull(this.getOwnSettings()[0]);
    }

    @Test
    public void signInWithAWrongPasswordFailsWithTheServersMessage()
    {
        Object[] outcome = this.outcome(User.login(credentials("client@example.com", "wrong")));

        assertEquals("Invalid email or password.", ((Throwable) outcome[1]).getMessage());
        assertNull(User.currentUser());
    }

    @Test
    public void signUpCreatesTheUserOnTheServerAndSignsIn()
    {
        JSONObject user = new JSONObject();
        user.put("email", "new@example.com");
        user.put("password", "secret1");
        user.put("nickname", "newbie");
        JSONObject userAuth = new JSONObject();
        userAuth.put("user", user);

        this.outcome(User.register(userAuth));

        JSONObject held = this.server.user("new@example.com");
        assertEquals("newbie", held.getString("nickname"));
        assertEquals(held.getLong("id"), User.currentUser().getUserId());
        assertEquals("new@example.com", User.currentUser().getEmail());
        assertEquals(held.getLong("id"), ((JSONObject) StaticPrefs.getJson(User.SERVICES_USER_CURRENT_KEY)).getLong("id"));
        assertNull(this.getOwnSettings()[0]);
    }

    @Test
    public void recoverSucceedsOnlyForAKnownEmail()
    {
        Object[] known = this.outcome(User.recover("dana@example.com"));
        Object[] unknown = this.outcome(User.recover("nobody@example.com"));

        assertEquals(1, ((JSONObject) ((Api.ApiResponse) known[0]).getJson()).getIntValue("success"));
        assertEquals(0, ((JSONObject) ((Api.ApiResponse) unknown[0]).getJson()).getIntValue("success"));
        assertEquals(List.of("dana@example.com"), this.server.passwordResets());
    }

    @Test
    public void theSignedInRecordComesBackFromPrefsUntilLogout()
    {
        this.signIn("trainer@example.com", "trainer123");

        User.currentUser = null;
        User restored = User.currentUser();
        assertEquals("Tess", restored.getFirstName());
        assertTrue(restored.getIsTrainer());
        assertEquals(642470400000L, restored.getBirthdate().getMillis());
        assertFalse(StaticPrefs.getBool(User.SERVICES_USER_CURRENT_FACEBOOK_KEY, true));

        User.logout();
        assertNull(StaticPrefs.getJson(User.SERVICES_USER_CURRENT_KEY));
        assertNull(User.currentUser());
    }
}
