/*
 * Maps a link or drawer target onto an app screen and shows it in the activity's content view.
 * Both navigate overloads end in open, which reduces the text to a site path with pathOf and picks
 * a fragment class, argument bundle and tag from the path's segments. When no screen matches, it
 * falls back to the web screen, or returns false if that fallback is not allowed. Drawer targets
 * clear the back stack first. Links keep the stack and ask the screen for a back button.
 */
package com.jallafen.android.common.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;

/**
 * Opens the screen that a drawer target or an app link names. Targets are paths of the web site
 * (relative, or full URLs under the web base URL):
 * /dashboard, /exercises, /exercises/{idOrSlug}, /workout-plans, /workout-plans/{idOrSlug},
 * /workouts/{id}, /conversations, /conversations/{id}, /settings, /profile.
 * Anything else opens in the web screen when asked to.
 */
public class NavigationMediator {
	private static final String TAG = "NavigationMediator";

	/**
	 * A link (notification, web page, text): the screen is pushed on top of the current one.
	 */
	public static boolean navigate(MainActivity activity, String url, boolean openInWebIfUnknown) {
		return open(activity, url, null, false, openInWebIfUnknown);
	}

	/**
	 * A drawer target: the screen replaces whatever was opened above the first screen.
	 */
	public static boolean navigate(MainActivity activity, String target, String title, Boolean isPublic, boolean openInWebIfUnknown) {
		if (activity == null) {
			return false;
		}
		// Only an explicit false marks a target as private, so a null isPublic counts as public.
		// Without a signed-in user the login dialog is shown instead, and true is returned because
		// the tap was handled.
		if (Boolean.FALSE.equals(isPublic) && User.currentUser() == null) {
			activity.getDrawerLayout().closeDrawers();
			activity.showLoginDialog();
			return true;
		}
		return open(activity, target, title, true, openInWebIfUnknown);
	}

	private static boolean open(MainActivity activity, String url, String title, boolean fromDrawer, boolean openInWebIfUnknown) {
		if (activity == null || url == null) {
			return false;
		}

		// A null path means a URL of another site, so no section can match and only the web
		// fallback is left.
		String path = pathOf(url);
		Class<? extends Fragment> fragmentClass = null;
		Bundle args = new Bundle();
		int tag = 0;

		if (path != null) {
			// An empty path (the site root) gives no segments and is treated like dashboard;
			// "/workout-plans/12" arrives here as "workout-plans/12" and splits into
			// ["workout-plans", "12"].
			String[] parts = path.isEmpty() ? new String[0] : path.split("/");

			if (parts.length == 0 || (parts.length == 1 && parts[0].equals("dashboard"))) {
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				// Popping inclusively with a null name empties the whole back stack, so the
				// dashboard is shown with nothing stacked above or below it.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				activity.getDrawerLayoutModule().replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, activity.getString(R.string.tag_dashboard));
				activity.getDrawerLayout().closeDrawers();
				return true;
			}

			String section = parts[0];
			// id is set only for exactly two segments. With three or more it stays null, and every
			// branch below that needs an id fails to match.
			String id = parts.length == 2 ? parts[1] : null;

			if (parts.length == 1 && section.equals("exercises")) {
				fragmentClass = ExerciseHomeFragment.class;
				tag = R.string.tag_exercises;
			} else if (id != null && section.equals("exercises")) {
				fragmentClass = ExerciseFragment.class;
				// A numeric segment is stored as a long and anything else as a string under the
				// same key, so "12" puts 12L and "full-body" puts the text.
				putIdOrSlug(args, "exerciseIdOrSlug", id);
				tag = R.string.tag_exercise;
			} else if (parts.length == 1 && section.equals("workout-plans")) {
				fragmentClass = PlansHomeFragment.class;
				tag = R.string.tag_plans;
			} else if (id != null && section.equals("workout-plans")) {
				fragmentClass = PlanFragment.class;
				putIdOrSlug(args, "planIdOrSlug", id);
				tag = R.string.tag_plan;
			} else if (id != null && section.equals("workouts") && isNumber(id)) {
				fragmentClass = UserWorkoutFragment.class;
				args.putLong("userWorkoutId", Long.parseLong(id));
				tag = R.string.tag_workout_details;
			} else if (section.equals("conversations") && (id == null || isNumber(id))) {
				fragmentClass = ConversationsFragment.class;
				if (id != null) {
					args.putLong("conversationId", Long.parseLong(id));
				}
				tag = R.string.tag_conversations;
			} else if (parts.length == 1 && section.equals("settings")) {
				fragmentClass = SettingsFragment.class;
				tag = R.string.tag_settings;
			} else if (parts.length == 1 && section.equals("profile")) {
				fragmentClass = ProfileFragment.class;
				tag = R.string.tag_profile;
			}
		}

		if (fragmentClass == null) {
			// Without the web fallback an unknown target reports false so the caller can handle
			// it.
			if (!openInWebIfUnknown) {
				return false;
			}
			fragmentClass = WebFragment.class;
			// A relative path is made absolute against the web base URL, so "/blog" becomes the
			// base followed by "/blog"; full URLs pass unchanged.
			args.putString("Url", url.startsWith("/") ? Settings.webBaseUrl() + url : url);
			tag = R.string.tag_web;
		}

		if (title != null) {
			args.putString("Title", title);
		}
		// Only links are pushed above the current screen and get a back button. A drawer target
		// instead clears the stack first, so it never piles up.
		if (!fromDrawer) {
			args.putBoolean("ShowBack", true);
		}

		if (fromDrawer) {
			activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		activity.getDrawerLayoutModule().replaceFragment(fragmentClass, args, true, R.id.ContentView, activity.getString(tag));
		activity.getDrawerLayout().closeDrawers();
		return true;
	}

	/**
	 * The path below the web base URL without slashes at its ends, query or anchor; null for a
	 * URL of another site.
	 */
	private static String pathOf(String url) {
		String path;
		String webBaseUrl = Settings.webBaseUrl();

		// A URL under the web base URL loses that prefix, a relative path is kept, and anything
		// else belongs to another site.
		if (webBaseUrl != null && url.startsWith(webBaseUrl)) {
			path = url.substring(webBaseUrl.length());
		} else if (url.startsWith("/")) {
			path = url;
		} else {
			return null;
		}

		// Cut at the first '?' or '#', whichever comes first, so "/exercises/5?x=1#top" becomes
		// "/exercises/5".
		int end = path.length();
		if (path.indexOf('?') >= 0) {
			end = Math.min(end, path.indexOf('?'));
		}
		if (path.indexOf('#') >= 0) {
			end = Math.min(end, path.indexOf('#'));
		}
		path = path.substring(0, end);

		// After the base URL the rest must start with a slash. This stops a URL that merely begins
		// with the base's characters and continues with other text from counting as this site.
		if (!path.isEmpty() && !path.startsWith("/")) {
			return null;
		}
		// Stripping slashes at both ends keeps split from producing an empty first or last
		// segment, so "/settings/" becomes "settings".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static boolean isNumber(String value) {
		return value.matches("[0-9]+");
	}

	private static void putIdOrSlug(Bundle args, String key, String value) {
		if (isNumber(value)) {
			args.putLong(key, Long.parseLong(value));
		} else {
			args.putString(key, value);
		}
	}
}
