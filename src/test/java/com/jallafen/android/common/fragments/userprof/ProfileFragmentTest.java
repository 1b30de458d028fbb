/*
 * Robolectric tests of the profile screen, checked against the test server's records. The first
 * opens one's own profile from the drawer header's user view. It compares the shown figures with
 * the server's user record, then checks each badge row's name and opacity, and that the Activity
 * tile loads the web activity page. The second signs in as the trainer, fetches the client
 * uncached, and pushes ProfileFragment with that user under the "mUser" argument.
 */
package com.jallafen.android.common.fragments.userprof;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;

import org.junit.Test;

import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One's own profile from the drawer's header: the figures the server holds, and its tiles.
 */
public class ProfileFragmentTest extends AppTestCase {
    @Test
    public void showsTheUsersFiguresBadgesAndActivity() {
        start("client@example.com", "client123");
        this.main.findViewById(R.id.userProfileView).performClick();
        settle();
        JSONObject user = server.user("client@example.com");
        List<String> shown = texts(screen());
        // Counts show as "N workouts" and "N cals", with N taken as the server's string.
        assertTrue(shown.containsAll(List.of("Cal Client", user.getString("rank"), user.getString("about_me"),
                user.getString("num_workouts") + " workouts", user.getString("total_calories") + " cals")));

        tap("Badges");
        ListView badges = this.main.findViewById(R.id.listView);
        // One row per badge record, in the server's order; each row is built straight from the
        // adapter.
        assertEquals(server.records("badges").size(), badges.getAdapter().getCount());
        for (int i = 0; i < badges.getAdapter().getCount(); i++) {
            View row = badges.getAdapter().getView(i, null, badges);
            long id = server.records("badges").get(i).getLongValue("id");
            assertEquals(texts(row).get(0), server.records("badges").get(i).getString("name"));
            // A badge the user holds is fully opaque. Any other badge has any alpha other than 1.
            assertEquals(user.getJSONArray("badges").toJavaList(Long.class).contains(id), row.getAlpha() == 1.0f);
        }
        back();

        tap("Activity");
        content(WebFragment.class);
        // The Activity tile opens a WebFragment on the web host's /activity page.
        assertEquals(ApiServer.WEB + "/activity", shadowOf((WebView) screen().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** The trainer, who is on no plan, opens the client's profile: its plans tile names the client's plan. */
    @Test
    public void anotherUsersProfileShowsTheirPlans() {
        start("trainer@example.com", "trainer123");
        Bundle args = new Bundle();
        args.putSerializable("mUser", (User) result(User.show(server.user("client@example.com").getLong("id"), null, Api.HTTPCachePolicy.Ignore)));
        ((AppFragment) content()).replaceFragment(ProfileFragment.class, args, true, "profile");
        settle();
        // The message is the whole text list, so a failure shows what was on screen.
        assertTrue(texts(screen()).toString(), texts(screen()).contains("Strength Foundations"));
    }
}
