/*
 * Drives SplashActivity as a user would, typing into its fields, clicking its buttons and reading
 * alerts, toasts and dialogs, then checks what the server, User and saved prefs hold. Clicks
 * settle the looper and server calls before returning, so each assert sees the finished outcome.
 * Every successful path ends in assertMainScreen, which follows the splash's started intent into a
 * new MainActivity.
 */
package com.jallafen.android.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashDayFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: login, sign-up, password recovery on the launcher, and the way to the main screen.
 */
public class SplashActivityTest extends AppTestCase {
    private Activity splash;

    private void launch() {
        this.splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
    }

    /**
     * Only sets text; nothing runs until the next click.
     */
    private void type(int id, String text) {
        ((EditText) this.splash.findViewById(id)).setText(text);
    }

    private void click(int id) {
        this.splash.findViewById(id).performClick();
        settle();
    }

    private String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown or the latest one is dismissed, so a missing alert fails
        // the equality check instead of throwing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void logIn(String email, String password) {
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.wt_loginsignup);
    }

    /** Follows the splash to the main screen it started and checks the dashboard's day tab and the drawer. */
    private void assertMainScreen(Activity from) {
        // Takes the started intent off Robolectric's list, so a second call would not see it
        // again.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // Built from that intent so MainActivity gets whatever the splash put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
        assertTrue(content instanceof DashboardParentFragment);
        assertTrue(content.getChildFragmentManager().findFragmentById(R.id.childFrame) instanceof DashDayFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menuContainer) instanceof MenuFragment);
        assertTrue(texts(main.findViewById(R.id.bottomBarButton)).contains(main.getString(R.string.log)));
    }

    @Test
    public void logsIn() {
        launch();
        assertEquals("Log In", this.splash.getActionBar().getTitle());
        assertTrue(texts(this.splash.findViewById(R.id.container)).containsAll(Arrays.asList("Log In", "Forgot password?", "Create an account")));
        assertEquals(View.VISIBLE, this.splash.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, this.splash.findViewById(R.id.password).getVisibility());

        // Each logIn overwrites both fields: first a blank password, then a blank email, each
        // answered by its own alert.
        logIn("client@example.com", "");
        assertEquals(this.splash.getString(R.string.alert_login_empty_password), alert());
        logIn("", "client123");
        assertEquals(this.splash.getString(R.string.alert_login_empty_email), alert());

        // A wrong password is refused on all fronts: a failure dialog, the error message as a
        // toast, no signed-in user and no next screen.
        logIn("client@example.com", "wrong");
        assertTrue(texts(dialogView()).contains("Login Failed"));
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        assertNull(User.currentUser());
        assertNull(shadowOf(this.splash).getNextStartedActivity());

        logIn("client@example.com", "client123");
        assertEquals("client@example.com", User.currentUser().getEmail());
        assertMainScreen(this.splash);
    }

    @Test
    public void signsUp() {
        launch();
        click(R.id.wt_signup_button);
        assertEquals("Sign Up", this.splash.getActionBar().getTitle());
        type(R.id.nickname, "newbie");
        type(R.id.email, "new@example.com");
        type(R.id.password, "secret1");
        type(R.id.passwordConfirm, "secret2");
        click(R.id.wt_loginsignup);
        // A mismatched confirmation is stopped before any account reaches the server.
        assertEquals(this.splash.getString(R.string.alert_error_password_match), alert());
        assertNull(this.server.user("new@example.com"));

        type(R.id.passwordConfirm, "secret1");
        click(R.id.wt_loginsignup);
        assertEquals("newbie", this.server.user("new@example.com").getString("nickname"));
        assertEquals("new@example.com", User.currentUser().getEmail());
        // The user saved in prefs carries the server's new id, so the saved session belongs to the
        // account just made.
        assertEquals(this.server.user("new@example.com").getLong("id"), ((JSONObject) StaticPrefs.getJson(User.SERVICES_USER_CURRENT_KEY)).getLong("id"));
        // A GET that ignores the cache must reach the server with the new token; a null error in
        // the first answer shows it was accepted.
        assertNull("its token is taken", get("users/settings", Api.HTTPCachePolicy.Ignore).get(0)[0]);
        assertMainScreen(this.splash);
    }

    /**
     * The recovery alert's own view is the email field, so the address is typed there before
     * pressing OK.
     */
    private void recover(String email) {
        click(R.id.wt_forgot_password);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(email);
        dialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void recoversThePassword() {
        launch();
        // A malformed address is caught with a toast.
        recover("not an email");
        assertEquals(this.splash.getString(R.string.alert_invalid_email), ShadowToast.getTextOfLatestToast());

        recover("client@example.com");
        assertTrue(texts(dialogView()).contains(this.splash.getString(R.string.recovery_email_sent_message)));
        // The server records each address it was asked to reset; only the known one is there.
        assertEquals(Arrays.asList("client@example.com"), this.server.passwordResets());

        recover("nobody@example.com");
        assertTrue(texts(dialogView()).contains("Recovery Failed"));
        // An unknown address fails and leaves the count at one.
        assertEquals(1, this.server.passwordResets().size());
    }

    @Test
    public void restartsWithTheSavedUserOnTheMainScreen() {
        launch();
        logIn("dana@example.com", "dana123");
        // Dropping only the in-memory user, so the restart must find the account from what login
        // saved.
        User.currentUser = null;

        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No email field means the splash skipped its login form.
        assertNull(again.findViewById(R.id.email));
        assertMainScreen(again);
        assertEquals("dana@example.com", User.currentUser().getEmail());
    }
}
