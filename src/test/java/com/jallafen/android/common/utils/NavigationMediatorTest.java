/*
 * Drives NavigationMediator.navigate inside the running main activity and checks which fragment
 * ends up as content, its arguments and the back-stack count. link() asserts that navigation was
 * accepted and returns the shown fragment's arguments. Each test starts signed in on the dashboard
 * with an empty back stack. Numeric path segments arrive as Long ids and other segments as
 * strings. Targets the app does not handle open the web screen only when the fallback flag is
 * true.
 */
package com.jallafen.android.common.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.AppTestCase;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;

import org.junit.Test;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which screen a link or a drawer target opens, and how it is put on the back stack.
 */
public class NavigationMediatorTest extends AppTestCase {
    /**
     * settle() lets the fragment transaction commit before content() is read. The URL serves as
     * the assertion message so that a failure names the link.
     */
    private Bundle link(String url, Class<?> screen) {
        assertTrue(NavigationMediator.navigate(this.main, url, true));
        settle();
        Fragment shown = content();
        assertEquals(url, screen, shown.getClass());
        return shown.getArguments();
    }

    @Test
    public void linksOpenTheirScreensAboveTheCurrentOne() {
        start("client@example.com", "client123");
        assertEquals(1L, link(ApiServer.WEB + "/workouts/1", UserWorkoutFragment.class).getLong("userWorkoutId"));
        // The trailing slash is ignored and "5" becomes the Long 5, because get() returns an
        // Object that must equal 5L.
        assertEquals(5L, link(ApiServer.WEB + "/exercises/5/", ExerciseFragment.class).get("exerciseIdOrSlug"));
        // The query and the fragment are dropped; a non-numeric segment stays a String slug.
        Bundle plan = link(ApiServer.WEB + "/workout-plans/strength-foundations?ref=mail#top", PlanFragment.class);
        assertEquals("strength-foundations", plan.get("planIdOrSlug"));
        assertTrue(plan.getBoolean("ShowBack"));
        // the conversations screen opens the one named above itself
        assertEquals(1L, link("/conversations/1", ConversationFragment.class).getLong("conversationId"));
        // Four links pushed from the dashboard, plus the conversations list that opens
        // conversation 1 above itself, make five entries.
        assertEquals(5, this.main.getSupportFragmentManager().getBackStackEntryCount());

        link("/dashboard", DashboardParentFragment.class);
        // Going to the dashboard pops every entry.
        assertEquals(0, this.main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void unknownTargetsOpenTheWebScreenOnlyWhenAsked() {
        start("client@example.com", "client123");
        // With the fallback flag false, an unhandled target returns false and the dashboard stays
        // shown.
        assertFalse(NavigationMediator.navigate(this.main, ApiServer.WEB + "/activity", false));
        settle();
        assertEquals(DashboardParentFragment.class, content().getClass());

        assertEquals(ApiServer.WEB + "/activity", link(ApiServer.WEB + "/activity", WebFragment.class).getString("Url"));
        // A non-numeric workout id is not treated as a workout, and the relative path is resolved
        // against ApiServer.WEB.
        assertEquals(ApiServer.WEB + "/workouts/abc", link("/workouts/abc", WebFragment.class).getString("Url"));
        // A link to another host goes to the web screen unchanged.
        assertEquals("https://example.org/exercises/5", link("https://example.org/exercises/5", WebFragment.class).getString("Url"));
    }

    @Test
    public void drawerTargetsReplaceTheOpenedScreens() {
        start("client@example.com", "client123");
        link("/workouts/1", UserWorkoutFragment.class);
        // This overload takes a title and two flags; with both true, the plan replaces the workout
        // screen, so the count stays at one and ShowBack is not set.
        assertTrue(NavigationMediator.navigate(this.main, "/workout-plans/1", "Plan", true, true));
        settle();
        Fragment plan = content();
        assertEquals(PlanFragment.class, plan.getClass());
        assertEquals(1L, plan.getArguments().get("planIdOrSlug"));
        assertFalse(plan.getArguments().containsKey("ShowBack"));
        assertEquals(1, this.main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
