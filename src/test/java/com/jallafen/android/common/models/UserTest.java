package com.jallafen.android.common.models;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The signed-in user through User against the stand-in server: kept across a restart, gone after
 * logout.
 */
public class UserTest extends AppTestCase {
    @Test
    public void theSignedInRecordAndTokenComeBackFromPrefsUntilLogout() {
        User user = this.signIn("trainer@example.com", "trainer123");
        assertEquals(1L, user.getUserId().longValue());
        assertEquals("trainer@example.com", user.getEmail());
        String token = user.getAuthToken();
        // Signing in must leave a non-empty token.
        assertFalse(token.isEmpty());
        // the server answers users/settings only for a valid API-TOKEN
        assertNull(this.get("users/settings", Api.HTTPCachePolicy.Ignore).get(0)[0]);

        // a new process: nothing in memory, the prefs as they were
        User.currentUser = null;
        // Running onCreate again is what rebuilds the current user from the prefs.
        RuntimeEnvironment.getApplication().onCreate();
        this.settle();
        User restored = User.currentUser();
        assertEquals(1L, restored.getUserId().longValue());
        // The restored token is the same one that was issued at sign-in.
        assertEquals(token, restored.getAuthToken());
        assertEquals("Tess", restored.getFirstName());
        assertTrue(restored.getIsTrainer());
        // The birthdate comes back exactly, to the millisecond.
        assertEquals(642470400000L, restored.getBirthdate().getMillis());
        // With a default of true, a false result shows that false was stored and the key is not
        // simply missing.
        assertFalse(StaticPrefs.getBool(User.SERVICES_USER_CURRENT_FACEBOOK_KEY, true));
        // The restored token is still accepted by the server.
        assertNull(this.get("users/settings", Api.HTTPCachePolicy.Ignore).get(0)[0]);

        User.logout();
        // Logout removes the stored user, so a restart finds none.
        assertNull(StaticPrefs.getJson(User.SERVICES_USER_CURRENT_KEY));
        assertNull(User.currentUser());
    }
}
