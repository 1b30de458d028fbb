package com.jallafen.android.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.splash.LoginSignupFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;

/**
 * The launcher: a restored user goes straight to the main screen, anyone else gets the login
 * screen.
 */
public class SplashActivity extends FragmentActivity {
	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetches the server settings (allow_registration) early
		Settings.getInstance();

		if (User.currentUser() != null) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_splash);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new LoginSignupFragment(), getString(R.string.tag_login_signup))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (getActionBar() != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setTitle(R.string.login_title);
		}
	}
}
