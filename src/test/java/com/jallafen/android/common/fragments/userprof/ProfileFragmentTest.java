package com.jallafen.android.common.fragments.userprof;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.WebFragment;

import org.junit.Test;

import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One's own profile from the drawer's header: the figures the server holds, and its tiles.
 */
public class ProfileFragmentTest extends AppTestCase
{
    static Fragment screen(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    /**
     * Taps the profile grid's tile with this title.
     */
    static void tapTile(MainActivity main, String title)
    {
        ViewGroup grid = main.findViewById(R.id.userProfileGrid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
            {
                if (texts(row.getChildAt(j)).contains(title))
                {
                    row.getChildAt(j).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void showsTheUsersFiguresBadgesAndActivity() throws InterruptedException
    {
        signIn("client@example.com", "client123");
        MainActivity main = startMain();
        main.findViewById(R.id.userProfileView).performClick();
        settle();
        JSONObject user = server.user("client@example.com");
        List<String> shown = texts(screen(main).getView());
        assertTrue(shown.containsAll(List.of("Cal Client", user.getString("rank"), user.getString("about_me"),
                user.getString("num_workouts") + " workouts", user.getString("total_calories") + " cals")));

        tapTile(main, "Badges");
        settle();
        // the badges come through Volley, which settle() does not wait for
        ListView badges = main.findViewById(R.id.listView);
        for (int i = 0; i < 100 && badges.getAdapter().getCount() == 0; i++)
        {
            Thread.sleep(50);
            settle();
        }
        assertEquals(server.records("badges").size(), badges.getAdapter().getCount());
        for (int i = 0; i < badges.getAdapter().getCount(); i++)
        {
            View row = badges.getAdapter().getView(i, null, badges);
            long id = server.records("badges").get(i).getLongValue("id");
            assertEquals(texts(row).get(0), server.records("badges").get(i).getString("name"));
            assertEquals(user.getJSONArray("badges").toJavaList(Long.class).contains(id), row.getAlpha() == 1.0f);
        }
        main.onBackPressed();
        settle();

        tapTile(main, "Activity");
        settle();
        assertTrue(screen(main) instanceof WebFragment);
        assertEquals(ApiServer.WEB + "/activity", shadowOf((WebView) screen(main).getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
