package com.jallafen.android.common.activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.NavigationMediator;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;

/**
 * The main screen: the drawer with the menu, the content frame holding the current screen, the
 * action bar (drawer toggle or back caret) and a bottom bar with one button.
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Extra of the intent from a push notification: the link to open.
	 */
	public static final String EXTRA_NOTIFICATION_URL = "notificationUrl";

	private DrawerLayout drawerLayout;
	private DrawerLayoutModule drawerLayoutModule;
	private DialogModule dialogModule;
	private ActionBarDrawerToggle drawerToggle;
	private Button bottomBarButton;

	/**
	 * What the screen in the content frame asked for; shown whenever the drawer is closed.
	 */
	private boolean backCaretShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		this.bottomBarButton = (Button) findViewById(R.id.bottomBarButton);
		this.drawerLayoutModule = new DrawerLayoutModule(this, this.drawerLayout);
		this.dialogModule = new DialogModule(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerStateChanged(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				drawerStateChanged(false);
			}
		};
		this.drawerLayout.addDrawerListener(this.drawerToggle);

		if (savedInstanceState == null) {
			// The menu goes first: fragments resume in the order they were added.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.menuContainer, new MenuFragment(), getString(R.string.tag_menu))
					.commitNow();
			this.drawerLayoutModule.replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, getString(R.string.tag_dashboard));
			getSupportFragmentManager().executePendingTransactions();
			openNotificationUrl(getIntent());
		}

		refreshUserSettings(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openNotificationUrl(intent);
	}

	private void openNotificationUrl(Intent intent) {
		String url = intent == null ? null : intent.getStringExtra(EXTRA_NOTIFICATION_URL);
		if (url != null && url.length() > 0) {
			intent.removeExtra(EXTRA_NOTIFICATION_URL);
			NavigationMediator.navigate(this, url, true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.drawerToggle.syncState();
		updateHomeIndicator();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.drawerToggle.onConfigurationChanged(newConfig);
	}

	/*
	 * Drawer
	 */

	public DrawerLayoutModule getDrawerLayoutModule() {
		return this.drawerLayoutModule;
	}

	public DrawerLayout getDrawerLayout() {
		return this.drawerLayout;
	}

	public boolean isDrawerOpen() {
		return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	private void drawerStateChanged(boolean open) {
		if (open) {
			ActionBar actionBar = getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.app_name);
		}
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DrawerLayoutModule.ActionBarListener && fragment.isAdded()) {
				((DrawerLayoutModule.ActionBarListener) fragment).actionBarForFragment(open);
			}
		}
		updateHomeIndicator();
		invalidateOptionsMenu();
	}

	/**
	 * The back caret while a screen asks for it, else the drawer icon; an open drawer shows its icon
	 * and the screen's request holds for when it closes.
	 */
	public void setBackCaretShown(boolean shown) {
		this.backCaretShown = shown;
		updateHomeIndicator();
	}

	private void updateHomeIndicator() {
		if (this.drawerToggle != null) {
			this.drawerToggle.setDrawerIndicatorEnabled(!this.backCaretShown || isDrawerOpen());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (this.backCaretShown && !isDrawerOpen()) {
				onBackPressed();
			} else if (isDrawerOpen()) {
				this.drawerLayout.closeDrawer(GravityCompat.START);
			} else {
				this.drawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			this.drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		Fragment content = getSupportFragmentManager().findFragmentById(R.id.ContentView);
		if (content instanceof AppFragment && ((AppFragment) content).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/*
	 * Bottom bar
	 */

	public void showBottomBar(String label, View.OnClickListener listener) {
		this.bottomBarButton.setText(label);
		this.bottomBarButton.setOnClickListener(listener);
		this.bottomBarButton.setVisibility(View.VISIBLE);
	}

	public void hideBottomBar() {
		this.bottomBarButton.setOnClickListener(null);
		this.bottomBarButton.setVisibility(View.GONE);
	}

	/*
	 * Dialogs
	 */

	public DialogModule getDialogModule() {
		return this.dialogModule;
	}

	/**
	 * Asks to log in; yes goes to the login screen.
	 */
	public void showLoginDialog() {
		this.dialogModule.makeQuestion(getString(R.string.alert_login_required), getString(R.string.login_title),
				getString(R.string.login_title), getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							startActivity(new Intent(MainActivity.this, SplashActivity.class));
							finish();
						}
					}
				});
	}

	/*
	 * User settings
	 */

	/**
	 * Loads the user's settings from the server into UserSettingsCache, then runs done (if
	 * given) on the main thread.
	 */
	public void refreshUserSettings(final Runnable done) {
		if (User.currentUser() == null) {
			return;
		}
		Api api = Api.getInstance();
		api.get(api.urlWithPath("users/settings", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
			@Override
			public void onResolved(Throwable error, Api.ApiResponse response) {
				if (error != null || !(response.getJson() instanceof JSONObject)) {
					return;
				}
				UserSettingsCache.getSharedInstance().setData(new UserSettingsObject((JSONObject) response.getJson()));
				if (done != null) {
					done.run();
				}
			}
		});
	}
}
