/*
 * Gives every screen a common base. onCreate can load arguments into annotated fields, enables the
 * options menu and registers for user-data-changed messages; onCreateView inflates mLayout when a
 * subclass has set it. The action bar title and the loading, search and share items are rebuilt
 * from flags each time the menu is created, so each setter changes a flag and then invalidates the
 * menu. onResume refreshes the data behind whichever user runnables are set, and the navigation
 * and check helpers go through MainActivity, doing nothing when the host is any other activity or
 * there is none.
 */
package com.jallafen.android.common.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Messenger;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;

import java.util.Map;

/**
 * Base of every screen: inflates and binds mLayout, loads the arguments, keeps the action bar
 * (title, back caret, search, share, loading) and gives the navigation helpers.
 */
public class AppFragment extends Fragment implements DrawerLayoutModule.ActionBarListener {
	private static final String TAG = "AppFragment";

	/**
	 * Layout resource to inflate; 0 falls back to the framework's onCreateView. Subclasses must
	 * set it before onCreateView runs, for example in onCreate.
	 */
	protected int mLayout;

	/**
	 * The "Title" argument (NavigationMediator, web pages) unless the screen sets its own.
	 */
	@PIArg(argName = "Title")
	protected String mTitle;

	/**
	 * Main looper handler for posted UI work.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Run after the current user, the user settings or the notifications were refreshed.
	 */
	protected Runnable mUserInfoRunnable;
	/**
	 * Passed to MainActivity.refreshUserSettings on each resume, and only when the host is a
	 * MainActivity.
	 */
	protected Runnable mUserSettingsRunnable;
	/**
	 * Posted to the main handler on each resume while a user is signed in, with no refresh
	 * requested first.
	 */
	protected Runnable mUserNotificationsRunnable;

	protected MenuItem search;
	protected SearchView mSearchView;
	/**
	 * Kept in step by the search item's expand and collapse callbacks; while true,
	 * supportInvalidateOptionsMenu does nothing.
	 */
	protected boolean isSearchViewOpen = false;
	protected String mSearchHint;
	/**
	 * The share item appears only when this is non-null and showShare is set.
	 */
	protected String mShareText;

	/**
	 * Has to be set before onCreate runs, as SelectFragment does before calling super.onCreate.
	 */
	private boolean loadArgs = false;
	private boolean showSearch = false;
	private boolean showShare = false;
	/**
	 * Volatile because setShowLoad may write it off the main thread while onCreateOptionsMenu
	 * reads it on the main thread.
	 */
	private volatile boolean showLoad = false;

	/**
	 * Held here because the Messenger keeps its observers weakly.
	 */
	private final Messenger.Observer userObserver = new Messenger.Observer() {
		@Override
		public void handleMessage(String name, Map<String, ?> message) {
			// isAdded stops the post once the fragment is detached; posting puts the work on the
			// main looper whatever thread sent the message.
			if (mUserInfoRunnable != null && isAdded()) {
				handler.post(mUserInfoRunnable);
			}
		}
	};

	/*
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copies the arguments into the PIArg fields before onCreateFragment and onCreateView, so
		// both can read them.
		if (this.loadArgs) {
			PowerInflater.loadBundle(this, getArguments());
		}

		setHasOptionsMenu(true);
		// Every screen registers, but the observer acts only when mUserInfoRunnable is set.
		Messenger.getInstance().register(User.SERVICES_USER_DATA_CHANGED, this.userObserver);

		// Hook for subclasses, called last so that arguments and the registration are already in
		// place.
		onCreateFragment();
	}

	protected void onCreateFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.mLayout == 0) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		return PowerInflater.inflate(this, getActivity(), this.mLayout);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplies the title on each resume, because another screen may have changed it while
		// this one was hidden.
		actionBarForFragment(isDrawerOpen());

		if (this.mUserInfoRunnable != null && User.currentUser() != null) {
			// Only screens with mUserInfoRunnable ask for a refresh, and only while signed in; the
			// runnable itself is posted by userObserver when the user-data message arrives.
			User.refreshCurrent();
		}
		if (this.mUserSettingsRunnable != null && getMainActivity() != null) {
			getMainActivity().refreshUserSettings(this.mUserSettingsRunnable);
		}
		if (this.mUserNotificationsRunnable != null && User.currentUser() != null) {
			handler.post(this.mUserNotificationsRunnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops every pending post, such as user runnables and menu rebuilds, so none of them runs
		// after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	public void setLoadArgs(boolean loadArgs) {
		this.loadArgs = loadArgs;
	}

	/*
	 * Activity and action bar
	 */

	public MainActivity getMainActivity() {
		// Null when the host is another activity or the fragment is detached; the helpers below
		// check for that.
		if (getActivity() instanceof MainActivity) {
			return (MainActivity) getActivity();
		}
		return null;
	}

	public ActionBar getActionBar() {
		// The framework action bar of the activity; null while detached.
		return getActivity() == null ? null : getActivity().getActionBar();
	}

	private boolean isDrawerOpen() {
		return getMainActivity() != null && getMainActivity().isDrawerOpen();
	}

	/**
	 * Only the screen in the main content frame owns the title.
	 */
	private boolean isContentScreen() {
		// Compares the container id, so child fragments and fragments in other frames leave the
		// title alone.
		return getId() == R.id.ContentView;
	}

	@Override
	public void actionBarForFragment(boolean drawerOpen) {
		ActionBar actionBar = getActionBar();
		// With the drawer open nothing changes here; as the drawer module's ActionBarListener,
		// this can be called again with false to apply the title.
		if (drawerOpen || actionBar == null || !isContentScreen()) {
			return;
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		// A null title shows as empty instead of leaving the previous screen's title.
		actionBar.setTitle(this.mTitle == null ? "" : this.mTitle);
	}

	public void showBackCaret() {
		if (getMainActivity() != null) {
			getMainActivity().setBackCaretShown(true);
		}
	}

	public void showBackCaret(String title) {
		// Stored even when it can't be applied now, so later resumes and menu rebuilds still apply
		// it.
		this.mTitle = title;
		if (getActionBar() != null && isContentScreen() && !isDrawerOpen()) {
			getActionBar().setTitle(title);
		}
		showBackCaret();
	}

	public void hideBackCaret() {
		// Unlike showBackCaret, hiding is limited to the content screen, so a child fragment can't
		// hide the main screen's caret.
		if (getMainActivity() != null && isContentScreen()) {
			getMainActivity().setBackCaretShown(false);
		}
	}

	/**
	 * Rebuilds the options menu, except while the search field is open (a new menu would lose
	 * the query).
	 */
	public void supportInvalidateOptionsMenu() {
		if (getActivity() != null && !this.isSearchViewOpen) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * True when the back press was handled by the screen.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/*
	 * Options menu: search, share, loading
	 */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (isDrawerOpen()) {
			return;
		}

		// Only in standard navigation mode, so a bar in another navigation mode keeps its own
		// title.
		if (isContentScreen() && getActionBar() != null && getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD) {
			getActionBar().setTitle(this.mTitle == null ? "" : this.mTitle);
		}

		if (this.showLoad) {
			// A new spinner is made on each rebuild as the loading item's action view.
			ProgressBar progressBar = new ProgressBar(getActivity());
			menu.add(Menu.NONE, R.id.loading, Menu.NONE, R.string.loading)
					.setActionView(progressBar)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (this.showSearch) {
			// A new SearchView is made on every rebuild, so a rebuild while it is open would
			// replace the field and lose the query.
			this.mSearchView = new SearchView(getActivity());
			this.mSearchView.setQueryHint(this.mSearchHint);
			this.mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					onQuery(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing and submitting both go to onQuery, so it runs on every keystroke as
					// well as on submit.
					onQuery(newText);
					return true;
				}
			});
			this.search = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search);
			this.search.setIcon(android.R.drawable.ic_menu_search);
			this.search.setActionView(this.mSearchView);
			this.search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			this.search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					isSearchViewOpen = true;
					onSearchAction(true);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					isSearchViewOpen = false;
					onSearchAction(false);
					return true;
				}
			});
		}

		// mShareText is read again on the tap, so a change made after the menu was built is what
		// gets shared.
		if (this.showShare && this.mShareText != null) {
			MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
			share.setIcon(android.R.drawable.ic_menu_share);
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, mShareText);
							startActivity(Intent.createChooser(intent, getString(R.string.share)));
							return true;
						}
					});
		}
	}

	protected void setShowSearch(boolean showSearch) {
		this.showSearch = showSearch;
		supportInvalidateOptionsMenu();
	}

	protected void setShowShare(boolean showShare) {
		this.showShare = showShare;
		supportInvalidateOptionsMenu();
	}

	protected void onQuery(String query) {
	}

	protected void onSearchAction(boolean open) {
	}

	/**
	 * May be called from any thread; the menu is rebuilt on the main thread.
	 */
	public void setShowLoad(boolean showLoad) {
		this.showLoad = showLoad;
		// The flag is set first, then the rebuild is posted so it runs on the main thread and sees
		// the new value.
		handler.post(new Runnable() {
			@Override
			public void run() {
				supportInvalidateOptionsMenu();
			}
		});
	}

	public boolean isShowingLoad() {
		return this.showLoad;
	}

	/*
	 * Navigation
	 */

	public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, String tag) {
		if (getMainActivity() == null) {
			return;
		}
		getMainActivity().getDrawerLayoutModule().replaceFragment(fragmentClass, args, addToBackStack, R.id.ContentView, tag);
	}

	public void clearStackAndReplaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, String tag) {
		if (getMainActivity() == null) {
			return;
		}
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, emptying the back stack
		// before the replace.
		getMainActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		replaceFragment(fragmentClass, args, addToBackStack, tag);
	}

	public void replaceChildFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, int containerId, String tag) {
		// Uses the child fragment manager, so containerId has to be a view inside this fragment's
		// layout.
		Fragment fragment = Fragment.instantiate(getActivity(), fragmentClass.getName(), args);
		androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		// Allowing state loss lets the swap run even after onSaveInstanceState, but then the swap
		// may be missing when state is restored.
		transaction.commitAllowingStateLoss();
	}

	public void showHomeScreen() {
		// Leaves the dashboard as the only screen, with nothing under it on the back stack.
		clearStackAndReplaceFragment(DashboardParentFragment.class, null, false, getString(R.string.tag_dashboard));
	}

	/*
	 * Checks
	 */

	public void showLoginDialog() {
		if (getMainActivity() != null) {
			getMainActivity().showLoginDialog();
		}
	}

	public void showNoNetworkConnection() {
		if (getMainActivity() == null) {
			return;
		}
		getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_no_network), getString(R.string.alert_no_network_title), null);
	}

	public boolean canPerformActionWithLoggedIn() {
		if (User.currentUser() == null) {
			showLoginDialog();
			return false;
		}
		return true;
	}

	public boolean canPerformActionWithLoggedInAndNetwork() {
		if (!canPerformActionWithLoggedIn()) {
			return false;
		}
		// Login is checked first, so a signed-out user sees only the login dialog, never the
		// network alert.
		if (!NetworkUtils.haveNetworkConnection(getActivity())) {
			showNoNetworkConnection();
			return false;
		}
		return true;
	}

	/**
	 * Logged in, online and a premium account (from the server's record).
	 */
	public boolean canPerformActionWithAuthenticationAndNetwork() {
		if (!canPerformActionWithLoggedInAndNetwork()) {
			return false;
		}
		// currentUser is non-null here, because the login check above returns false otherwise; a
		// null premium flag counts as not premium.
		Boolean premium = User.currentUser().getIsPremium();
		if (premium == null || !premium) {
			if (getMainActivity() != null) {
				getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_premium_required), getString(R.string.alert_premium_required_title), null);
			}
			// Returns false even when there is no MainActivity to show the dialog.
			return false;
		}
		return true;
	}
}
