/*
 * Shows one saved workout, chosen by id, in a sticky-header list whose UserWorkoutDataSource
 * adapter loads it, with a summary header and a footer of actions. The footer actions open picker
 * fragments for gym, tagged users and mood. The pickers call back into the setters here, which
 * change the in-memory workout and then call saveWorkout; that needs a network connection, shows a
 * loading dialog and refreshes the footer when the save succeeds. The menu offers edit, notes and
 * a favorite toggle that updates at once and rolls back if the server call fails. The navigation
 * drawer is locked from onCreate until onDestroy.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.workouts.UserWorkoutSummaryView;
import com.jallafen.android.common.views.workouts.WorkoutDetailsFooterView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * This fragment is used to show a user's workout.
 *
 * It utilizes a summary header view which provides some of its content.
 */
public class UserWorkoutFragment extends ContentFragment implements WorkoutDetailsFooterView.Responder {
	private static final String TAG = "UserWorkoutDetailsFrag";

	/**
	 * Read from the arguments (setLoadArgs(true) in onCreate); it selects both the workout and its
	 * favorite entry.
	 */
	@PIArg
	private Long userWorkoutId;

	@PIView
	private UserMnemonicView        userMnemonicView;
	@PIView
	private StickyListHeadersListView         listView;

	/**
	 * Unlike the injected views, the footer and summary views are built in code in onViewCreated.
	 */
	private WorkoutDetailsFooterView footerView;
	private UserWorkoutSummaryView   summaryView;

	private LoadingDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);

		super.onCreate(savedInstanceState);

		// Paired with the unlock in onDestroy.
		getMainActivity().getDrawerLayoutModule().setLocked(true);

		mLayout = R.layout.fragment_workouts;
		mTitle = getString(R.string.workout_details);

		// A single dialog is reused for every save and dismissed when each save finishes.
		mDialog = new LoadingDialog(getMainActivity()).setMessage(getString(R.string.alert_updating_workout)).setFinalMessage(getString(R.string.alert_updated_workout));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyTextView.setText("");

		// The header and footer are added before either branch below gives the list its adapter.
		summaryView = new UserWorkoutSummaryView(listView.getContext());
		listView.addHeaderView(summaryView);

		footerView = new WorkoutDetailsFooterView(listView.getContext());
		footerView.setResponder(this);
		listView.addFooterView(footerView);

		// An adapter that already has data is reused when the view is rebuilt, rather than loading
		// the workout again.
		if (adapter == null || !adapter.canShowData()) {
			// If we cant show cached data, initialize the data source.
			initDataSource();
			updateMainUi();
		} else {
			// If initDataSource is called initDataSource sets the list view's adaptor.
			listView.setAdapter(adapter);
			updateMainUi();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		FirebaseCrashlytics.getInstance().log(TAG);
	}

	@Override
	public void onDestroy() {
		getMainActivity().getDrawerLayoutModule().setLocked(false);

		super.onDestroy();
	}

	@Override
	public void actionBarForFragment(boolean showList) {
		super.actionBarForFragment(showList);

		// With the list shown, the base class's action bar is left as it is.
		if (showList) {
			return;
		}

		showBackCaret();
		getMainActivity().hideBottomBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		setShowShare(true);
		super.onCreateOptionsMenu(menu, inflater);

		if (getMainActivity().isDrawerOpen()) {
			return;
		}

		// Add edit.
		menu.add(0, R.id.edit, 0, getString(R.string.edit)).setIcon(R.drawable.ic_wrench).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, R.id.notes, 0, getString(R.string.log_notes)).setIcon(R.drawable.ic_notes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		String title;
		Drawable icon = getResources().getDrawable(R.drawable.favorite_mask);
		// A workout counts as favorited when the favorites map has an entry under its id. The star
		// is tinted with the "on" color for unfavorite and the foreground color for favorite.
		if (getAdapter() != null && adapter.canShowData() && getAdapter().getFavorites().get(userWorkoutId) != null) {
			title = getString(R.string.unfavorite);
			icon.setColorFilter(getResources().getColor(R.color.star_rating_on_color), PorterDuff.Mode.SRC_ATOP);
		} else {
			title = getString(R.string.favorite);
			icon.setColorFilter(getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);
		}

		// Add favorite.
		menu.add(0, R.id.star, 0, title).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// If we cant currently show data make sure the menu is disabled.
		Boolean showMenu = adapter != null && adapter.canShowData();
		// Starts at index 1, so the first item keeps its state. Every later item is disabled and
		// its icon drawn at half alpha (128 of 255) until data can be shown, which requires each
		// of those items to have an icon.
		for (int i = 1; i < menu.size(); i++) {
			menu.getItem(i).setEnabled(showMenu);
			menu.getItem(i).getIcon().setAlpha(showMenu ? 255 : 128);
		}

		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@PIMenuMethod
	private void onMenuItemClickEdit(MenuItem item) {
		Bundle bundle = new Bundle();

		// The editor gets the workout owner's id and this workout's id.
		bundle.putLong("userId", getAdapter().getUser().getUserId());
		bundle.putLong("userWorkoutId", this.userWorkoutId);

		replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
	}

	@PIMenuMethod
	private void onMenuItemClickNotes() {
		Bundle bundle = new Bundle();

		bundle.putBoolean("workout", true);
		bundle.putSerializable("userWorkout", getAdapter().getUserWorkout());

		replaceFragment(NotesFragment.class, bundle, true, getString(R.string.tag_notes));
	}

	/**
	 * Toggles the favorite optimistically. Removing deletes the entry from the map and restores it
	 * if the server delete fails. Adding puts a placeholder Favorite under the workout id, sends
	 * favorite_type "workout" with that id, replaces the placeholder with the server's favorite on
	 * success and drops it on failure.
	 */
	@PIMethod
	private void onMenuItemClickStar() {
		Favorite currentFavorite = null;

		if (getAdapter() != null && getAdapter().canShowData()) {
			currentFavorite = (Favorite) getAdapter().getFavorites().get(this.userWorkoutId);
		}

		if (currentFavorite != null) {
			// Remove the favorite.
			getAdapter().getFavorites().remove(this.userWorkoutId);

			// Kept so the failure callback can put back the same object that was removed.
			final Favorite favorite = currentFavorite;
			Favorite.delete(currentFavorite.getFavoriteId())
					.fail(new FailCallback() {
						@Override
						public void onFail(Object rejection) {
							getAdapter().getFavorites().put(userWorkoutId, favorite);
							updateToolbarUi();
						}
					});
		} else {
			// Show that we've favorited for now.
			getAdapter().getFavorites().put(userWorkoutId, new Favorite());

			// Create the favorite.
			Map<String, Object> params = new HashMap<>();
			params.put("favorite_type", "workout");
			params.put("favorite_id", userWorkoutId);

			Favorite.create(params).done(new DoneCallback() {
				@Override
				public void onDone(Object result) {
					Api.ApiResponse response = (Api.ApiResponse) result;
					// Replace the placeholder with the created favorite.
					getAdapter().getFavorites().put(userWorkoutId, (Favorite) response.getResult());
				}
			}).fail(new FailCallback() {
				@Override
				public void onFail(Object error) {
					getAdapter().getFavorites().remove(userWorkoutId);
					updateToolbarUi();
				}
			});
		}

		// Redraws the menu at once with the optimistic state, before the server answers.
		updateToolbarUi();
	}

	@Override
	public void onTagGym() {
		// Each footer action opens its picker only if the user is logged in and online.
		if (canPerformActionWithLoggedInAndNetwork()) {
			Bundle bundle = new Bundle();

			bundle.putSerializable("gym", getAdapter().getUserWorkout().getGym());

			replaceFragment(SelectGymFragment.class, bundle, true, getString(R.string.tag_select_gym));
		}
	}

	@Override
	public void onTagUsers() {
		if (canPerformActionWithLoggedInAndNetwork()) {
			Bundle bundle = new Bundle();

			// The buddy id list becomes the "users" argument that TagUsersFragment loads into its
			// strip.
			bundle.putSerializable("users", getAdapter().getUserWorkout().getBuddys());

			replaceFragment(TagUsersFragment.class, bundle, true, getString(R.string.tag_tag_users));
		}
	}

	@Override
	public void onMood() {
		if (canPerformActionWithLoggedInAndNetwork()) {
			Bundle bundle = new Bundle();

			bundle.putSerializable("mood", getAdapter().getUserWorkout().getMood());
			replaceFragment(SelectMoodFragment.class, bundle, true, getString(R.string.tag_select_mood));
		}
	}

	@Override
	protected void updateMainUi() {
		super.updateMainUi();

		// Until the adapter can show data, only the base class's update runs.
		if (adapter == null || !adapter.canShowData()) {
			return;
		}

		// Set the value of summary details.
		summaryView.setUserWorkout(getAdapter().getUserWorkout());
		updateToolbarUi();
		updateFooterUi();
		updateUserUi();
	}

	protected void updateToolbarUi() {
		Activity activity = getActivity();
		// A detached fragment has no activity whose menu could be redrawn.
		if (activity == null) {
			return;
		}

		activity.invalidateOptionsMenu();

		if (adapter != null && adapter.canShowData()) {
			// Share text is the workout name and link joined by ", ".
			mShareText = getAdapter().getUserWorkout().getName() + ", " + getAdapter().getUserWorkout().getLink();
		}
	}

	protected void updateFooterUi() {
		if (getAdapter() == null || getAdapter().getUserWorkout() == null) {
			return;
		}

		if (footerView == null) {
			return;
		}

		footerView.setUserWorkout(getAdapter().getUserWorkout());
	}

	protected void updateUserUi() {
		User user = getAdapter().getUser();

		Long userId = user.getUserId();
		// The owner strip is hidden for the current user's own workout or when the owner has no
		// id, and shown for anyone else's workout.
		Boolean showUser = userId == null || userId.intValue() == User.currentUser().getUserId().intValue();
		userMnemonicView.setVisibility(showUser ? View.GONE : View.VISIBLE);

		userMnemonicView.setUser(user);
	}

	@Override
	public void selected(String event, String type, String value) {
		// For a section toggle the value must be a numeric section id; new Long throws
		// NumberFormatException otherwise. Every other event goes to the base class.
		if (event.equals("toggle") && type.equals("section")) {
			Long sectionId = new Long(value);
			getAdapter().toggleSectionVisibility(sectionId);
		} else {
			super.selected(event, type, value);
		}
	}

	protected void initDataSource() {
		adapter = new UserWorkoutDataSource(listView.getContext(), this, this, userWorkoutId);

		listView.setAdapter(adapter);
	}

	public void setTaggedUsers(ArrayList<UserObject> users) {
		// A null list is treated as empty, so saving it clears all buddies.
		if (users == null) {
			users = new ArrayList<>();
		}

		ArrayList<Long> userIds = new ArrayList<>();
		for (UserObject userObject : users) {
			userIds.add(new Long(userObject.getId()));
		}

		getAdapter().getUserWorkout().setBuddys(userIds);

		saveWorkout();
	}

	public void setMood(UserWorkout.Mood mood) {
		if (mood != null) {
			// Mood is stored as the enum ordinal (e.g. the third constant is stored as 2), and -1
			// when no mood is given.
			getAdapter().getUserWorkout().setMood(new Long(mood.ordinal()));
		} else {
			getAdapter().getUserWorkout().setMood(-1l);
		}

		saveWorkout();
	}

	public void setGym(long gymId) {
		getAdapter().getUserWorkout().setGymId(gymId);

		saveWorkout();
	}

	public void setWorkoutNotes(long userWorkoutId, String content) {
		getAdapter().getUserWorkout().setNotes(content);

		saveWorkout();
	}

	private void saveWorkout() {
		// Offline, the change stays in the in-memory workout but is not sent, and no dialog is
		// shown.
		if (!NetworkUtils.haveNetworkConnection(getActivity())) {
			showNoNetworkConnection();
			return;
		}

		mDialog.show();

		// On success the footer is refreshed from the saved workout. On failure the result is
		// logged and an error dialog shown. The loading dialog is dismissed in either case.
		getAdapter().saveWorkout().then(new DoneCallback() {
			@Override
			public void onDone(Object result) {
				updateFooterUi();
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object result) {
				Log.i(TAG, result + "");
				getMainActivity().getDialogModule().makeDialog(getString(R.string.updating_workout_failed), getString(R.string.update_failure_title), null);
			}
		}).always(new AlwaysCallback() {
			@Override
			public void onAlways(Promise.State state, Object resolved, Object rejected) {
				mDialog.dismiss();
			}
		});
	}

	private UserWorkoutDataSource getAdapter() {
		return (UserWorkoutDataSource) adapter;
	}
}
