/*
 * Lets the user edit their account and app settings, working on cloned copies of the current user
 * and of the cached user settings so that nothing shared changes until a save succeeds. Methods
 * tagged @PIMethod fill the views from those copies and write toggle changes back into them, and a
 * set of dirty flags records what has changed. A save first sends the whole user through
 * User.update. Only if that succeeds and a settings-object toggle changed does it send a second
 * request with a map of 0/1 flags, and only when that succeeds is the settings cache replaced.
 * Logout clears notifications, caches, the database and request state, then restarts at
 * SplashActivity.
 */
package com.jallafen.android.common.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.core.app.NotificationManagerCompat;

import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.adapters.settings.EmailNotificationsAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.EmailNotificationObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.TextSwitchView;
import com.jallafen.android.common.views.TwoTextView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SettingsFragment extends AppFragment
{

	private static final String TAG = "SettingsFragment";

	@PIView private TextSwitchView pushNotifications;

	@PIView private TextSwitchView vibrateWhenRestTimerExpires;

	@PIView private TypefacedTextView runKeeperDescription;

	@PIView private PressStateFrameLayout runKeeperFrame;
	private LoadingDialog mUpdateSettingsLoader;

	/**
	 * Set by any unsaved edit. It decides whether Done saves, whether back asks to save, and
	 * whether mUserInfoRunnable may replace the user clone.
	 */
	private boolean isChanged = false;
	/**
	 * Set only by toggles stored in mTempSettingsObject. It gates the second settings request and
	 * blocks mUserSettingsRunnable from reloading the copy.
	 */
	private boolean isSettingsChanged = false;
	/**
	 * Set by setRKId instead of isChanged, so onResume saves the new id right away and stays on
	 * this screen.
	 */
	private boolean isRKChanged = false;
	/**
	 * When set, a successful save re-checks push registration.
	 */
	private boolean isPushChanged = false;

	private User currentUser;
	private UserSettingsObject mTempSettingsObject;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mLayout = R.layout.fragment_settings;
		mTitle = getString(R.string.menu_settings);

		// Shown when a save starts. The success path closes it with dismiss() and the error paths
		// with dismissSuper().
		mUpdateSettingsLoader = new LoadingDialog(getMainActivity())
				.setMessage(getString(R.string.alert_update_settings))
				.setFinalMessage(getString(R.string.alert_updated_settings));

		currentUser = User.currentUser().clone();
		// Holds a copy of the cached settings object. Toggles change the copy, and the cache is set
		// to it on a successful save.
		mTempSettingsObject = UserSettingsCache.getSharedInstance().getData().clone();

		mUserInfoRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Returns early when edits are pending, so a refresh cannot throw away toggles the
				// user has not saved yet.
				if (isChanged)
				{
					return;
				}

				// Takes a clone so later edits leave the shared current user untouched until a
				// save.
				currentUser = User.currentUser().clone();
				if (getActivity() != null && runKeeperDescription != null) {
					setupRunKeeperDescription(runKeeperDescription);
				}
			}
		};
		mUserSettingsRunnable = new Runnable() {
			@Override
			public void run()
			{
				if (isSettingsChanged)
				{
					return;
				}
				mTempSettingsObject = UserSettingsCache.getSharedInstance().getData().clone();
			}
		};
	}

	@Override
	public void onResume()
	{
		super.onResume();

		hideBackCaret();
		getMainActivity().hideBottomBar();

		// A RunKeeper id given through setRKId is saved here without leaving the screen (goBack
		// false).
		if (isRKChanged)
		{
			updateUserSettings(false);
		}

		// Records the screen view in the Tag Manager data layer and adds the tag to the
		// Crashlytics log.
		TagManager.getInstance(getContext()).getDataLayer()
				.pushEvent("screenView", DataLayer.mapOf("screenName", SettingsFragment.TAG));
		FirebaseCrashlytics.getInstance().log(SettingsFragment.TAG);
	}

	@PIMethod(id = R.id.tzSetting)
	private void setupTimeZone(TwoTextView tv)
	{
		tv.setGravity(Gravity.LEFT);
		tv.setMainText(getString(R.string.time_zone));
		tv.setMainTextColor(getResources().getColor(android.R.color.black));
		tv.setSubText(currentUser.getTimeZone());
		tv.setSubTextColor(getResources().getColor(R.color.subtext_gray));
	}

	@PIMethod
	private void setupUnits(TextSwitchView tswitch)
	{
		tswitch.setText(getString(R.string.metric));
		tswitch.setChecked(currentUser.getUsesMetric());
	}

	@PIMethod
	private void setupDisplayStats(TextSwitchView tswitch)
	{
		// Only a privacy level of exactly 1 shows as checked. Any other stored value shows
		// unchecked, and toggling writes back only 1 or 0.
		tswitch.setChecked(currentUser.getPrivacyLevel().longValue() == 1L);
		tswitch.setText(getString(R.string.display_stats_publicly));
	}

	@PIMethod
	private void setupReceiveNewsletter(TextSwitchView tswitch)
	{
		tswitch.setChecked(currentUser.getReceiveNewsletter());
		tswitch.setText(getString(R.string.receive_newsletter));
	}

	@PIMethod(id = R.id.vibrate_when_rest_timer_expires)
	private void setupVibrateWhenRestTimerExpires(TextSwitchView tswitch)
	{
		tswitch.setText(getString(R.string.vibrate_when_rest_timer_expires));
		tswitch.setChecked(mTempSettingsObject.isVibrate_on_timer_expired());
	}

	@PIMethod(id = R.id.push_notifications)
	private void setupPushNotifications(TextSwitchView tswitch)
	{
		tswitch.setText(getString(R.string.settings_push_notifications));
		tswitch.setChecked(mTempSettingsObject.isPush_notifications());
	}

	@PIMethod(id = R.id.runkeeper_frame)
	private void setupRunKeeperFrame(View frame)
	{
		// The frame is always hidden here, even though its click handler below stays bound.
		frame.setVisibility(View.GONE);
	}

	@PIMethod(id = R.id.runkeeper_description)
	private void setupRunKeeperDescription(TypefacedTextView tv)
	{
		// Also rerun after a user refresh and after a non-leaving save, so the description stays
		// hidden each time.
		tv.setVisibility(View.GONE);
	}

	@PIMethod
	private void onCheckedChangedUnits(Switch view, boolean isChecked)
	{
		// The unit, privacy and newsletter toggles change only the user clone, so they set
		// isChanged but not isSettingsChanged. A save then sends just User.update.
		currentUser.setUsesMetric(isChecked);
		isChanged = true;
	}

	@PIMethod
	private void onCheckedChangedDisplayStats(Switch view, boolean isChecked)
	{
		currentUser.setPrivacyLevel(isChecked ? 1L : 0L);
		isChanged = true;
	}

	@PIMethod
	private void onCheckedChangedReceiveNewsletter(Switch view, boolean isChecked)
	{
		currentUser.setReceiveNewsletter(isChecked);
		isChanged = true;
	}

	@PIMethod(id = R.id.vibrate_when_rest_timer_expires)
	private void onCheckedChangedVibrateWhenRestTimerExpires(Switch view, boolean isChecked)
	{
		// The vibrate flag lives in the settings object, so isSettingsChanged must also be set or
		// the second request would be skipped and the change lost.
		mTempSettingsObject.setVibrate_on_timer_expired(isChecked);
		isChanged = true;
		isSettingsChanged = true;
	}

	@PIMethod
	private void onCheckedChangedPushNotifications(Switch view, boolean isChecked)
	{
		mTempSettingsObject.setPush_notifications(isChecked);
		isChanged = true;
		isSettingsChanged = true;
		// Push changes additionally mark isPushChanged so that registration is re-checked after a
		// successful save.
		isPushChanged = true;
	}

	@PIMethod(id = R.id.runkeeper_frame)
	private void onClickRunKeeperFrame()
	{
		// An rkId of 0 means no account is linked, so the RunKeeper web flow opens. Otherwise the
		// link is removed by clearing the id and token and saving at once.
		if (currentUser.getRkId() == 0)
		{
			replaceFragment(
					WebFragment.class,
					WebViewRequestHelper.RUN_KEEPER.getIntent(),
					true,
					getString(R.string.runkeeper));
		}
		else
		{
			currentUser.setRkId(0L);
			currentUser.setRkAccessToken("");
			updateUserSettings(false);
		}
	}

	@PIMethod(id = R.id.emailNotifications)
	private void onClickEmailNotifications()
	{
		replaceFragment(EmailNotificationsFragment.class,
				null,
				true,
				getString(R.string.tag_email_notifications));
	}

	@PIMethod(id = R.id.tzSetting)
	private void onClickTimeZone()
	{
		Bundle args = new Bundle();
		// Passes the zone currently held in the clone, including unsaved changes, under the
		// "SelectedZone" key.
		args.putString("SelectedZone", currentUser.getTimeZone());
		replaceFragment(
				SelectTimeZoneFragment.class,
				args,
				true,
				getString(R.string.tag_select_time_zone));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Logout and Done are only added while the drawer is closed.
		if (!getMainActivity().isDrawerOpen())
		{
			MenuItem logout = menu.add(Menu.NONE, R.id.logout, Menu.NONE, getString(R.string.logout));
			logout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			MenuItem done = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
			done.setIcon(R.drawable.ic_white_check);
			done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Hands the menu to PowerInflater so that clicks on these items reach the
			// @PIMenuMethod handlers below.
			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	@PIMenuMethod
	private void onMenuItemClickLogout()
	{
		getMainActivity().getDialogModule().makeQuestion(getString(R.string.logout_message),
				getString(R.string.yes),
				getString(R.string.no),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						User.logout();
						NotificationManagerCompat.from(getContext()).cancelAll();
						// The Facebook SDK logout is only called when a Facebook access token
						// exists.
						if (AccessToken.getCurrentAccessToken() != null) {
							LoginManager.getInstance().logOut();
						}
						BackgroundExecutor.processOnBackground(new Runnable()
						{
							@Override
							public void run()
							{
								// Cleanup runs on a background thread. Notification rows are
								// deleted before DBManagerRuntime.quit, and pending requests are
								// cancelled and their cache cleared before the executor itself is
								// cleared.
								InProgressWorkoutFormCache.getSharedInstance().erase();
								CalendarCache.clearMap();
								SingleDBManager.getSharedInstance().deleteAll(NotificationObject.class);
								NotificationDataCache.getSharedInstance().delete();
								DBManagerRuntime.quit();
								AppRequest.getExecutor().cancelRequests();
								AppRequest.getExecutor().getQueue().getCache().clear();
								FuzzyCookieMonster.clearCookies();
								AppRequest.clearExecutor();
							}
						});
						getActivity().setResult(666);
						// Starts SplashActivity and finishes the current activity, so the app
						// restarts from the splash screen.
						Intent intent = new Intent(getMainActivity(), SplashActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
				},
				null);
	}

	@PIMenuMethod
	private void onMenuItemClickDone()
	{
		// Done saves and then leaves only when something changed; otherwise it simply goes back.
		if (isChanged)
		{
			updateUserSettings(true);
		}
		else
		{
			getMainActivity().onBackPressed();
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Returning true consumes the back press while the save question is shown. Choosing "no"
		// clears isChanged before calling back again, so this method then returns false and the
		// back press goes through instead of asking again.
		if (isChanged)
		{

			getMainActivity().getDialogModule().makeQuestion(
					getString(R.string.alert_save_settings),
					getString(R.string.alert_save_settings_title),
					getString(R.string.yes),
					getString(R.string.no),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							updateUserSettings(true);
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							isChanged = false;
							getMainActivity().onBackPressed();
						}
					});
			return true;
		}
		return false;
	}

	private void updateUserSettings(final boolean goBack)
	{
		// When the check fails, nothing is sent and every dirty flag stays set, so the edits are
		// kept for a later try.
		if (canPerformActionWithLoggedInAndNetwork())
		{
			mUpdateSettingsLoader.show();

			// The full user clone is always submitted, even when only settings-object toggles
			// changed.
			final JSONObject object = currentUser.submissionJson();
			User.update(currentUser.getUserId(), object)
					.done(new DoneCallback() {
						@Override
						public void onDone(Object result) {
							if (isSettingsChanged) {
								EmailNotificationsAdapter emailNotifications = new EmailNotificationsAdapter(mTempSettingsObject);

								// Each email-notification item maps its key to 1 if selected and 0
								// if not. The push and vibrate keys are put afterwards, so they
								// override any entry with the same key. For example, push on and
								// vibrate off adds "push_notifications"=1 and
								// "vibrate_on_timer_expired"=0.
								HashMap<String, Integer> bodyMap = new HashMap<>();

								for (int i = 0; i < emailNotifications.getCount(); i++) {
									EmailNotificationObject emailObj = emailNotifications.getItem(i);
									bodyMap.put(
											emailObj.getKey(),
											emailObj.isSelected() ? 1 : 0);
								}

								bodyMap.put(
										"push_notifications",
										mTempSettingsObject.isPush_notifications()? 1 : 0);
								bodyMap.put(
										"vibrate_on_timer_expired",
										mTempSettingsObject.isVibrate_on_timer_expired() ? 1 : 0);

								UserRequest.updateUserSettings(new RequestReceiver<JSONObject, String>()
								{
									@Override
									public void onErrorReceived(String error)
									{
										mUpdateSettingsLoader.dismissSuper();
										if (getMainActivity() != null)
										{
											getMainActivity().getDialogModule().makeDialog(error, null);
										}
									}

									@Override
									public void onObjectReceived(JSONObject object)
									{
										// A reply that arrives but does not report success shows a
										// failure dialog and leaves the settings cache unchanged.
										if (UserResponseHelper.isSuccess(object))
										{
											UserSettingsCache.getSharedInstance().setData(mTempSettingsObject);
											goBack(goBack);
										}
										else
										{
											mUpdateSettingsLoader.dismissSuper();
											if (getMainActivity() != null)
											{
												getMainActivity().getDialogModule().makeDialog(
														Application.getResourceString(R.string.alert_updating_email_notifications_failed),
														null);
											}
										}
									}
								}, bodyMap);
							} else {
								goBack(goBack);
							}
						}
					})
					.fail(new FailCallback() {
						@Override
						public void onFail(Object rejection) {
							// Uses the exception's message when the rejection is an Exception;
							// otherwise it uses a fixed text.
							if (rejection instanceof Exception)
								SettingsFragment.this.errorSaving(((Exception) rejection).getMessage());
							else
								SettingsFragment.this.errorSaving("Updating Settings Failed");
						}
					});
		}
	}

	private void goBack(final boolean goBack)
	{
		// Runs only after a successful save. It clears isChanged and isRKChanged so that back no
		// longer asks to save and onResume no longer saves again.
		mUpdateSettingsLoader.dismiss();
		if (isPushChanged) {
			PushUtils.checkPushRegistration();
		}
		isChanged = false;
		isRKChanged = false;
		// Saves started by Done or by the back dialog leave the screen. RunKeeper saves (goBack
		// false) stay here and only refresh the hidden description.
		if (goBack) {
			getMainActivity().onBackPressed();
		} else {
			if (runKeeperDescription != null) {
				setupRunKeeperDescription(runKeeperDescription);
			}
		}
	}

	private void errorSaving(final String message)
	{
		mUpdateSettingsLoader.dismissSuper();
		if (getMainActivity() != null)
		{
			getMainActivity().getDialogModule().makeDialog(
					message,
					getString(R.string.alert_generic_error_title),
					null);
		}
	}

	//------------------
	// Others
	//------------------
	public void setTimeZone(String value)
	{
		isChanged = true;
		// Keeps the text after the first ")" with spaces trimmed. For example, "(GMT+01:00)
		// Europe/Paris" becomes "Europe/Paris". With no ")", indexOf returns -1, so substring(0)
		// keeps the whole value, trimmed.
		final String tz = value.substring(value.indexOf(")") + 1).trim();
		currentUser.setTimeZone(tz);
	}

	public void setRKAccessToken(String value)
	{
		// The token is stored only in the clone and is sent on the next save.
		currentUser.setRkAccessToken(value);
		isChanged = true;
	}

	public void setRKId(int id)
	{
		// The int id is boxed as a Long. Only isRKChanged is set, so a save happens on the next
		// onResume rather than through Done.
		currentUser.setRkId(new Long(id));
		isRKChanged = true;
	}
}
