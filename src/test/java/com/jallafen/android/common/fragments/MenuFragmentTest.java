/*
 * Drives the main activity's navigation drawer under Robolectric. Each step opens the drawer, taps
 * either a menu row sent by the server or a fixed action, closes the drawer, and then checks which
 * fragment fills the content area, along with its arguments, the action-bar title and the
 * back-stack depth. openDrawer and shown bracket every step, so each tap starts from an open
 * drawer and each check reads the content only after the drawer is shut. The header is touched
 * with raw down and up events, once quickly and once with five seconds of main-looper time between
 * them.
 */
package com.jallafen.android.common.fragments;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.account.DebugFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer: the user's header, the server's menu rows and the fixed actions.
 */
public class MenuFragmentTest extends AppTestCase {
    /** The drawer button; Robolectric draws no frames, so the slide is finished without animation. */
    private void openDrawer() {
        // The home click goes through the activity's options handling as a real tap would. The
        // explicit openDrawer with animate set to false then makes the drawer open at once, and
        // settle is called before isDrawerOpen is checked.
        shadowOf(this.main).clickMenuItem(android.R.id.home);
        this.main.getDrawerLayout().openDrawer(GravityCompat.START, false);
        settle();
        assertTrue(this.main.isDrawerOpen());
    }

    /**
     * Closing first means the fragment returned is the one left by the tap, and the next
     * openDrawer starts from a closed drawer.
     */
    private Fragment shown() {
        closeDrawer();
        return content();
    }

    /**
     * Every event is built at the current uptime and at point 10,10 inside the header. A hold is
     * produced by idling the main looper between the down and up calls, which makes the up event's
     * time later.
     */
    private void touchHeader(int action) {
        long now = SystemClock.uptimeMillis();
        this.main.findViewById(R.id.userProfileView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void menuRowsOpenTheirScreens() {
        start("client@example.com", "client123");
        openDrawer();
        // The first drawer text is the signed-in user's name from the header. containsAll checks
        // only that the rows exist, not their order.
        List<String> drawer = texts(this.main.findViewById(R.id.menuContainer));
        assertEquals("Cal Client", drawer.get(0));
        List<String> names = Arrays.asList("Exercises", "Workout Plans", "Conversations", "Profile", "Activity", "Settings");
        assertTrue(drawer.containsAll(names));

        // The three lists line up by index: row label, fragment class opened, and action-bar
        // title. Only the Conversations row differs, because its screen is titled Messages.
        List<Class<?>> screens = Arrays.asList(ExerciseHomeFragment.class, PlansHomeFragment.class, ConversationsFragment.class,
                ProfileFragment.class, WebFragment.class, SettingsFragment.class);
        List<String> titles = Arrays.asList("Exercises", "Workout Plans", "Messages", "Profile", "Activity", "Settings");
        // The first pass reuses the drawer opened above, and later passes reopen it because
        // shown() closed it. Each row must leave exactly one back-stack entry, so screens opened
        // from earlier rows do not pile up.
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                openDrawer();
            }
            tap(this.main.findViewById(R.id.menuContainer), names.get(i));
            Fragment screen = shown();
            assertEquals(screens.get(i), screen.getClass());
            assertEquals(names.get(i), screen.getArguments().getString("Title"));
            assertEquals(titles.get(i), this.main.getActionBar().getTitle());
            assertEquals(1, this.main.getSupportFragmentManager().getBackStackEntryCount());
            // The Activity row is the only web screen. Its Url argument is the server's web root
            // followed by /activity.
            if (screen instanceof WebFragment) {
                assertEquals(ApiServer.WEB + "/activity", screen.getArguments().getString("Url"));
            }
        }
    }

    @Test
    public void drawerActions() {
        start("client@example.com", "client123");
        openDrawer();
        menu(R.id.log);
        assertEquals(LogWorkoutTypesFragment.class, shown().getClass());

        openDrawer();
        // Home returns to the dashboard with an empty back stack, dropping the log screen pushed
        // just before.
        menu(R.id.home);
        assertEquals(DashboardParentFragment.class, shown().getClass());
        assertEquals(0, this.main.getSupportFragmentManager().getBackStackEntryCount());

        openDrawer();
        // A down and up with no looper time between them counts as a tap and opens the profile.
        touchHeader(MotionEvent.ACTION_DOWN);
        touchHeader(MotionEvent.ACTION_UP);
        settle();
        assertEquals(ProfileFragment.class, shown().getClass());

        openDrawer();
        touchHeader(MotionEvent.ACTION_DOWN);
        // Five seconds of main-looper time between down and up turn the same touch into the press
        // that opens the debug screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        touchHeader(MotionEvent.ACTION_UP);
        settle();
        assertEquals(DebugFragment.class, shown().getClass());
        assertEquals("Debug", this.main.getActionBar().getTitle());
    }
}
