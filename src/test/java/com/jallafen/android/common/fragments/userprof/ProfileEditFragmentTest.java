/*
 * Edits the signed-in user's profile through the profile screen's edit menu. Each change is
 * confirmed on the test server, on the current user or through the next activity started. openEdit
 * signs in, opens the profile from its view and taps Edit; settle runs between steps so that
 * queued work finishes before the next check. One test changes both the JDK and the Joda default
 * time zones and restores them in a finally block, since both settings apply to the whole process.
 */
package com.jallafen.android.common.fragments.userprof;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.models.User;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.TimeZone;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing one's profile: the fields, the photo, a password reset and deleting the account.
 */
public class ProfileEditFragmentTest extends AppTestCase {
    private void openEdit() {
        openEdit("client@example.com", "client123");
    }

    private void openEdit(String email, String password) {
        start(email, password);
        this.main.findViewById(R.id.userProfileView).performClick();
        settle();
        menu(R.id.edit);
    }

    @Test
    public void savesTheEditedFields() {
        openEdit();
        ((EditText) this.main.findViewById(R.id.firstName)).setText("Calvin");
        ((EditText) this.main.findViewById(R.id.aboutMe)).setText("Running every day.");
        ((Spinner) this.main.findViewById(R.id.gender_selector)).setSelection(2);
        settle();
        // The limit is 85 characters: "Running every day." has 18, which leaves 67.
        assertEquals("Characters Left: " + (85 - "Running every day.".length()), ((TextView) this.main.findViewById(R.id.charactersLeft)).getText().toString());
        menu(R.id.done);
        JSONObject user = server.user("client@example.com");
        // Spinner position 2 is saved as Female.
        assertEquals(List.of("Calvin", "Running every day.", "Female"), List.of(user.getString("first_name"), user.getString("about_me"), user.getString("gender")));
        content(ProfileFragment.class);
        assertTrue(texts(screen()).containsAll(List.of("Calvin Client", "Running every day.")));
    }

    /**
     * The user renames themself and picks a new photo, then taps Done: both the name and the photo are saved.
     */
    @Test
    public void changesThePhoto() {
        openEdit();
        ((EditText) this.main.findViewById(R.id.firstName)).setText("Calvin");
        this.main.findViewById(R.id.profile_image_button).performClick();
        settle();
        AbsListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the photo source list leads to the ACTION_PICK intent checked below.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getAdapter().getItemId(1));
        settle();
        Intent pick = shadowOf(this.main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40x40 PNG is registered at the content URI, so the app can read and decode the
        // returned photo.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(this.main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // The pick result is delivered to the activity as if the gallery had returned that URI.
        shadowOf(this.main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(photo));
        settle();
        menu(R.id.done);
        JSONObject user = server.user("client@example.com");
        assertEquals("Calvin", user.getString("first_name"));
        String image = user.getString("profile_image");
        // The saved image is a web URL on the test server, not the content URI, and the current
        // user holds the same URL.
        assertTrue(image.startsWith(ApiServer.WEB));
        assertEquals(image, User.currentUser().getImageUrl());
        content(ProfileFragment.class);
    }

    /**
     * Where the local and the UTC day differ, the user picks a birthdate and sees and saves that very day.
     */
    @Test
    public void keepsThePickedBirthdate() {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone joda = DateTimeZone.getDefault();
        // Etc/GMT+12 is UTC-12 and Etc/GMT-12 is UTC+12, with the signs inverted. Before noon UTC,
        // UTC-12 is still on the previous day; from noon on, UTC+12 is already on the next day, so
        // the local and UTC dates always differ.
        String id = new DateTime(DateTimeZone.UTC).getHourOfDay() < 12 ? "Etc/GMT+12" : "Etc/GMT-12";
        // The JDK and Joda defaults are set together so that both clocks agree.
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        DateTimeZone.setDefault(DateTimeZone.forID(id));
        try {
            openEdit();
            this.main.findViewById(R.id.birthdate).performClick();
            settle();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2000, 0, 15);
            dialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("01/15/2000", ((Button) this.main.findViewById(R.id.birthdate)).getText().toString());
            menu(R.id.done);
            // 947894400 is 2000-01-15 at midnight UTC, the very day picked and not a neighbouring
            // one.
            assertEquals(947894400L, server.user("client@example.com").getLongValue("birthdate"));
        } finally {
            // Restored in finally, so a failure cannot leave the shifted zone in place for later
            // tests.
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(joda);
        }
    }

    @Test
    public void sendsAPasswordResetAndDeletesTheAccount() {
        openEdit();
        this.main.findViewById(R.id.change_password_button).performClick();
        settle();
        // The server records one reset request, for the signed-in user's email.
        assertEquals(List.of("client@example.com"), server.passwordResets());
        assertEquals(List.of(this.main.getString(R.string.recovery_email_sent_message)), texts(dialogView()));

        this.main.findViewById(R.id.delete_account_button).performClick();
        settle();
        // Confirming the delete removes the user on the server, clears the current user, starts
        // the splash screen and finishes this activity.
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(server.user("client@example.com"));
        assertNull(User.currentUser());
        assertEquals(SplashActivity.class.getName(), shadowOf(this.main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.main.isFinishing());
    }

    @Test
    public void asksAboutUnsavedChangesOnlyAfterAnEdit() {
        // the coach has no gender: the spinner's prompt shows, which is no edit
        openEdit("coach@example.com", "coach123");
        // Backing out with no edit returns straight to the profile with no dialog.
        back();
        content(ProfileFragment.class);

        menu(R.id.edit);
        ((EditText) this.main.findViewById(R.id.lastName)).setText("Trainer");
        back();
        assertTrue(texts(dialogView()).contains(this.main.getString(R.string.alert_unfinished_changes)));
        // The negative button leaves without saving, so the server keeps the old last name.
        dialog(DialogInterface.BUTTON_NEGATIVE);
        content(ProfileFragment.class);
        assertEquals("Coach", server.user("coach@example.com").getString("last_name"));
    }
}
