/*
 * Lets the signed-in user edit a copy of their profile (first and last name, nickname, gender,
 * birthdate, zip code, about-me text and picture) and send it to the server. Each @PIMethod setup
 * method fills a view from the cloned currentUser and attaches a watcher that writes edits back
 * into that copy and raises isChanged. Picking a camera or library picture caches the file, stores
 * its path in mImagePath and raises isPictureChanged. The Done item sends field edits first and
 * then, by calling itself again, the picture, and leaves the screen on success. currentUser and
 * both dirty flags go through Bundler on save and restore, and the screen also starts password
 * recovery and account deletion.
 */
package com.jallafen.android.common.fragments.userprof;

import static com.lorretor.android.util.StringUtils.stringNotNullOrEmpty;
import static com.lorretor.android.util.StringUtils.stringNullOrEmpty;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.SplashActivity;
import com.jallafen.android.common.activities.TakePhotoActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.CameraUtils;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.LoadingDialog;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorretor.android.camera.CameraActivity;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PISave;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Lifecycle order matters here: onCreate prepares the user copy and dialogs, and
 * onViewStateRestored reloads saved fields before the setup methods bind the views.
 */
public class ProfileEditFragment extends AppFragment {

  /**
   * Request codes that onActivityResult and onRequestPermissionsResult use to tell apart the
   * library picker, the camera screen and the camera permission prompt.
   */
  public static final int SELECT_PICTURE = 75;
  public static final int CAMERA_REQUEST = 76;
  public static final int PERMISSION_REQUEST_CODE_CAMERA = 200;
  private static final String TAG = "ProfileEditFragment";
  /**
   * Static, so every instance shares it; it is built once at class load from 5 dp converted to
   * pixels, which needs Application.getInstance() to be available by then.
   */
  private static RoundedTransformation mTransformation =
      new RoundedTransformation(DeviceInfo.dip(5, Application.getInstance()), 0);
  /**
   * Path of the cached copy of the chosen picture; set only in onActivityResult and decoded again
   * when the picture is uploaded.
   */
  private String mImagePath;
  @PIView private EditText nickName;
  @PIView private TextView charactersLeft;
  /**
   * All watchers write into this object; restored by Bundler so unsaved edits survive recreation.
   */
  @PISave private User currentUser;
  /**
   * Last spinner item chosen, possibly the prompt text; it is applied to currentUser only when
   * Done is pressed.
   */
  private String mGender;
  private LoadingDialog savingDialog;
  private LoadingDialog recoverDialog;
  private LoadingDialog deleteDialog;
  @PIView private AsyncImageView userImage;
  /**
   * Raised by any accepted field edit and cleared after a successful field update or when the user
   * discards changes; it also makes the back button ask before leaving.
   */
  @PISave private volatile boolean isChanged = false;
  @PISave private volatile boolean isPictureChanged = false;
  /**
   * Keeps a second date picker from opening while one is shown; the picker's dismiss listener
   * resets it.
   */
  private boolean isBirthdayDialogShowing = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayout = R.layout.fragment_profile_edit;

    // On a fresh start this clones the stored user; after recreation the clone is replaced by the
    // saved copy when onViewStateRestored calls Bundler.loadBundle.
    if (currentUser == null) {
      currentUser = User.currentUser().clone();

    }
    mTitle = currentUser.getNickname();

    // Only the saving dialog gets a timeout; the recovery and delete dialogs wait for their
    // request to finish.
    savingDialog =
        new LoadingDialog(getMainActivity())
            .setMessage(getString(R.string.alert_updating_user_profile))
            .setFinalMessage(getString(R.string.alert_user_profile_updated))
            .setTimeOut(AppRequest.LONG_TIMEOUT);

    recoverDialog =
        new LoadingDialog(getActivity())
            .setMessage(getString(R.string.recovering))
            .setFinalMessage(getString(R.string.recovery_email_sent_message));

    deleteDialog =
        new LoadingDialog(getActivity())
            .setMessage(getString(R.string.deleting))
            .setFinalMessage(getString(R.string.account_deleted_message));
  }

  @Override
  public void actionBarForFragment(boolean isOpen) {
    super.actionBarForFragment(isOpen);

    // The back caret is shown only when isOpen is false; onResume shows it as well.
    if (!isOpen) {
      showBackCaret();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The Done item is added only while the drawer is closed; PowerMenu then routes its click to
    // onMenuItemClickDone.
    if (!getMainActivity().isDrawerOpen()) {
      menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
          .setIcon(R.drawable.ic_white_check)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    showBackCaret();
    // Reports the screen view to the Tag Manager data layer and leaves a Crashlytics log entry
    // named after this screen.
    TagManager.getInstance(getContext())
        .getDataLayer()
        .pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileEditFragment"));
    FirebaseCrashlytics.getInstance().log(TAG);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Bundler writes the @PISave fields (currentUser and both dirty flags) into the state before
    // the base class saves its own.
    outState.putAll(Bundler.createBundle(this));
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // The bundle must load before the setup methods run, or the views would be filled from the
    // fresh clone and lose restored edits.
    Bundler.loadBundle(this, savedInstanceState);
    PowerInflater.invokeSetupMethods(this, getActivity(), getView());
  }

  @PIMethod
  private void setupUserImage(AsyncImageView userImage) {
    // Shows the remote picture when the user has an image URL, else the default drawable, which
    // also serves as the placeholder while loading.
    if (stringNotNullOrEmpty(currentUser.getImageUrl())) {
      userImage.setImage(currentUser.getImageUrl());
    } else {
      userImage.setImage(R.drawable.default_image_lg);
    }

    userImage
        .transform(mTransformation)
        .setPlaceHolder(R.drawable.default_image_lg)
        .resize(
            (int) Application.getDimension(R.dimen.edit_profile_image_width),
            (int) Application.getDimension(R.dimen.edit_profile_image_height))
        .load();
  }

  @PIMethod
  private void setupFirstName(final EditText firstName) {
    // The text is set before the watcher is attached, so filling the field does not mark the
    // profile as changed.
    firstName.setText(currentUser.getFirstName());
    firstName.addTextChangedListener(
        new SimpleTextWatcher() {
          @Override
          public void onTextChanged(String string) {
            // Empty text is ignored, so clearing the field keeps the old name in currentUser: with
            // "Ann", deleting everything leaves "Ann", and typing "Bo" then stores "Bo" and raises
            // isChanged.
            if (!string.equals(currentUser.getFirstName()) && stringNotNullOrEmpty(string)) {
              currentUser.setFirstName(string);
              isChanged = true;
            }
          }
        });
  }

  @PIMethod
  private void setupLastName(final EditText lastName) {
    lastName.setText(currentUser.getLastName());
    lastName.addTextChangedListener(
        new SimpleTextWatcher() {
          @Override
          public void onTextChanged(String string) {
            // Same rule as the first name: only non-empty text that differs from the stored value
            // is kept.
            if (!string.equals(currentUser.getLastName()) && stringNotNullOrEmpty(string)) {
              currentUser.setLastName(string);
              isChanged = true;
            }
          }
        });
  }

  @PIMethod
  private void setupNickName(EditText nickName) {
    nickName.setText(currentUser.getNickname());
    nickName.addTextChangedListener(
        new SimpleTextWatcher() {
          @Override
          public void onTextChanged(String string) {
            // Empty text never reaches currentUser, which is why Done checks the view rather than
            // the user for a missing nickname.
            if (!string.equals(currentUser.getNickname()) && stringNotNullOrEmpty(string)) {
              currentUser.setNickname(string);
              isChanged = true;
            }
          }
        });
  }

  @PIMethod(id = R.id.gender_selector)
  private void setupGenderSelector(Spinner genderSelector) {
    if (stringNotNullOrEmpty(currentUser.getGender())) {
      // Assumes the spinner order prompt, "Male", then the other gender: "Male" selects index 1,
      // any other non-empty value index 2, and no gender the prompt at 0.
      genderSelector.setSelection(currentUser.getGender().equals("Male") ? 1 : 2);
    } else {
      genderSelector.setSelection(0);
    }
  }

  @PIMethod(id = R.id.birthdate)
  private void setupBirthdate(Button birthdate) {
    // Zero milliseconds counts as no birthdate; otherwise the value is divided by 1000 because
    // DateUtils.getBirthday takes seconds, so 86400000 ms is passed as 86400.
    if (currentUser.getBirthdate().getMillis() != 0) {
      birthdate.setText(
          DateUtils.getBirthday(currentUser.getBirthdate().getMillis() / 1000));
    } else {
      birthdate.setText(R.string.select_birthdate);
    }
  }

  @PIMethod(id = R.id.zip_code)
  private void setupZipcode(EditText zipCode) {
    // The field is filled only when a zip code exists; its watcher follows the same non-empty rule
    // as the name fields.
    if (stringNotNullOrEmpty(currentUser.getZipCode())) {
      zipCode.setText(currentUser.getZipCode());
    }
    zipCode.addTextChangedListener(
        new SimpleTextWatcher() {
          @Override
          public void onTextChanged(String string) {
            if (!string.equals(currentUser.getZipCode()) && stringNotNullOrEmpty(string)) {
              currentUser.setZipCode(string);
              isChanged = true;
            }
          }
        });
  }

  @PIMethod
  private void setupAboutMe(final EditText aboutMe) {
    // Shown text is sanitized, while the stored value changes only through the watcher below.
    aboutMe.setText(StringUtils.stringSanitize(currentUser.getAboutMe()));
    aboutMe.addTextChangedListener(
        new SimpleTextWatcher() {
          @Override
          public void onTextChanged(String text) {
            // Unlike the other fields, empty text is accepted here, so clearing the box stores "";
            // only null and the literal text "null" are skipped.
            if (text != null && !text.equals("null") && !text.equals(currentUser.getAboutMe())) {
              currentUser.setAboutMe(text);
              isChanged = true;
            }
          }
        });

    aboutMe.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts down from the same 85 that the length filter enforces: typing "hello" shows
            // 80 characters left.
            charactersLeft.setText("Characters Left: " + String.valueOf(85 - s.length()));
          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });
    // The filter is added after the initial text is set, so it limits typing rather than the
    // loaded value.
    aboutMe.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(85) });
  }

  @PIMenuMethod
  private void onMenuItemClickDone(MenuItem menuItem) {

    // Both the prompt item and no selection store an empty gender, so choosing the prompt clears a
    // previously saved gender on Done.
    if (!stringNullOrEmpty(mGender) && !mGender.equals(getString(R.string.select_a_gender))) {
      currentUser.setGender(mGender);
    } else {
      currentUser.setGender("");
    }

    // The view is checked because currentUser keeps the old nickname when the field is emptied; an
    // empty field stops the save before any request.
    if (stringNullOrEmpty(nickName.getText().toString())) {
      Toast.makeText(getMainActivity(), getString(R.string.alert_no_username), Toast.LENGTH_LONG)
          .show();
      return;
    }

    // Nothing is sent when neither flag is set; menuItem may be null because this method is also
    // called from the back prompt and from the update callback.
    if (canPerformActionWithLoggedInAndNetwork() && (isChanged || isPictureChanged)) {

      savingDialog.show();

      // Field edits and a picture change go through different update calls: edited fields are
      // sent first as JSON, and a changed picture is sent after them.
      if (isChanged) {
        JSONObject object = currentUser.submissionJson();
        User.update(currentUser.getUserId(), object)
            .done(
                new DoneCallback<Api.ApiResponse>() {
                  @Override
                  public void onDone(Api.ApiResponse result) {
                    isChanged = false;
                    // When a picture is also pending, the dialog is closed and this method runs
                    // again; with isChanged now false it takes the picture branch, so both fields
                    // and picture are sent in turn.
                    if (isPictureChanged && getMainActivity() != null) {
                      savingDialog.dismissSuper();
                      onMenuItemClickDone(null);
                      return;
                    }
                    // dismiss is used only when the save is finished; failure and the hand-off to
                    // the picture pass use dismissSuper instead.
                    savingDialog.dismiss();
                    if (getMainActivity() != null) {
                      getMainActivity().onBackPressed();
                    }
                  }
                })
            .fail(
                new FailCallback<Throwable>() {
                  @Override
                  public void onFail(Throwable rejection) {
                    // On failure the dirty flags stay set, so pressing Done again retries the same
                    // changes.
                    savingDialog.dismissSuper();
                    if (getMainActivity() != null) {
                      String message = ((Exception) rejection).getMessage();
                      getMainActivity()
                          .getDialogModule()
                          .makeDialog(
                              message,
                              getString(R.string.alert_generic_error_title),
                              null);
                    }
                  }
                });
      } else {
        // Decodes the cached picture at mImagePath downsampled toward 200 by 200 and rotated
        // upright before it is uploaded.
        Bitmap image = getImage(mImagePath);
        User.update(currentUser.getUserId(), image)
            .done(
                new DoneCallback<Api.ApiResponse>() {
                  @Override
                  public void onDone(Api.ApiResponse result) {
                    savingDialog.dismiss();
                    // Clears the field flag so the following back press leaves without the
                    // unsaved-changes prompt.
                    isChanged = false;
                    if (getMainActivity() != null) {
                      getMainActivity().onBackPressed();
                    }
                  }
                })
            .fail(
                new FailCallback<Throwable>() {
                  @Override
                  public void onFail(Throwable rejection) {
                    savingDialog.dismissSuper();
                    if (getMainActivity() != null) {
                      String message = ((Exception) rejection).getMessage();
                      getMainActivity()
                          .getDialogModule()
                          .makeDialog(
                              message,
                              getString(R.string.alert_generic_error_title),
                              null);
                    }
                  }
                });
      }
    }
  }

  @PIMethod(id = R.id.gender_selector)
  private void onItemSelectedGenderSelector(AdapterView adapterView, int position) {
    // Position -1 is the adapter's "no selection" value and is skipped.
    if (position != -1) {
      String item = (String) adapterView.getAdapter().getItem(position);
      // The prompt item is no choice, as Done reads it, so showing it changes nothing.
      boolean changed =
          !item.equalsIgnoreCase(currentUser.getGender())
              && !item.equals(getString(R.string.select_a_gender));

      if (changed) {
        isChanged = true;
      }

      // Stored even when unchanged or the prompt, because Done reads this value to decide the
      // gender sent.
      mGender = item;
    }
  }

  @PIMethod(id = R.id.profile_image_button)
  private void onClickProfileImageButtonView(PressStateRelativeLayout profileImageContainer) {
    // Registering only around showContextMenu lets a tap open the photo menu without leaving a
    // long-press menu on the view afterwards.
    registerForContextMenu(profileImageContainer);
    profileImageContainer.showContextMenu();
    unregisterForContextMenu(profileImageContainer);
  }

  @PIMethod(id = R.id.birthdate)
  private void onClickBirthdate(final Button birthDate) {

    if (!isBirthdayDialogShowing) {
      // The birthdate is midnight UTC, so the picker opens on its UTC day.
      Calendar calendar =
          currentUser.getBirthdate().withZone(DateTimeZone.UTC).toCalendar(Locale.getDefault());

      DatePickerDialog dialog =
          new DatePickerDialog(
              getMainActivity(),
              new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                  // The picker's month is zero-based while Joda's is one-based: choosing 15 March
                  // gives monthOfYear 2 and a DateTime in month 3, at midnight UTC.
                  DateTime dateTime =
                      new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, DateTimeZone.UTC);

                  // Dates later than the minimum-age date are refused with a toast and leave the
                  // user and button unchanged.
                  if (dateTime.getMillis() > DateUtils.getAgeMinimumDate()) {
                    Toast
                        .makeText(
                            getMainActivity(), getString(R.string.error_age_invalid),
                            Toast.LENGTH_SHORT)
                        .show();
                  } else {
                    currentUser.setBirthdate(dateTime);
                    long time = (dateTime.getMillis() / 1000);
                    birthDate.setText(DateUtils.getBirthday(time));
                    isChanged = true;
                  }
                }
              },
              calendar.get(Calendar.YEAR),
              calendar.get(Calendar.MONTH),
              calendar.get(Calendar.DAY_OF_MONTH));

      dialog.getDatePicker().setMaxDate(DateUtils.getAgeMinimumDate());
      dialog.setTitle(getString(R.string.select_birthdate));
      dialog.setOnDismissListener(
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              isBirthdayDialogShowing = false;
            }
          });
      dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
      dialog.show();

      // Set after show so a second tap on the button is ignored until the dismiss listener clears
      // it.
      isBirthdayDialogShowing = true;
    }
  }

  @PIMethod(id = R.id.change_password_button)
  private void onClickChangePasswordButtonView() {

    recoverDialog.show();
    // Asks the server to send a recovery email to the user's address; nothing on the profile
    // changes.
    User.recover(currentUser.getEmail())
        .done(
            new DoneCallback<Api.ApiResponse>() {
              @Override
              public void onDone(Api.ApiResponse result) {
                JSONObject object = (JSONObject) result.getJson();
                // The request can succeed yet report failure in its body; only a "success" value
                // of 1 counts as sent.
                if (object.getInteger("success") == 1) {
                  recoverDialog.dismiss();
                } else {
                  recoverDialog.showError("Recovery Failed");
                }
              }
            })
        .fail(
            new FailCallback<Throwable>() {
              @Override
              public void onFail(Throwable rejection) {
                recoverDialog.showError("Recovery Failed");
                Toast.makeText(getActivity(), rejection.getMessage(), Toast.LENGTH_SHORT).show();
              }
            });
  }

  @PIMethod(id = R.id.delete_account_button)
  private void onClickDeleteAccountButtonView(View view) {
    // Deletion runs only after the user confirms in the question dialog.
    getMainActivity()
        .getDialogModule()
        .makeQuestion(
            "Are you sure you want to delete your account? This action can't be undone.",
            "Delete Account",
            "Yes, delete my account",
            getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The cancel button returns at once; any other button value matches no case and
                // does nothing.
                switch (i) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    deleteDialog.show();
                    User.delete(currentUser.getUserId())
                        .done(
                            new DoneCallback<Api.ApiResponse>() {
                              @Override
                              public void onDone(Api.ApiResponse result) {
                                deleteDialog.dismiss();

                                // After the server deletes the account the local session ends: the
                                // user is logged out, all notifications are cancelled, and any
                                // Facebook login session is closed as well.
                                User.logout();
                                NotificationManagerCompat.from(getContext()).cancelAll();

                                if (AccessToken.getCurrentAccessToken() != null) {
                                  LoginManager.getInstance().logOut();
                                }

                                // The local clean-up runs off the main thread; within it, caches
                                // and stored notifications are deleted before the database manager
                                // quits, and the request executor is drained and its cache cleared
                                // before AppRequest.clearExecutor.
                                BackgroundExecutor.processOnBackground(new Runnable() {
                                  @Override
                                  public void run() {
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

                                // Sets the activity result, starts the splash screen and finishes
                                // the current activity so the app restarts without the deleted
                                // account.
                                getActivity().setResult(666);
                                Intent intent =
                                    new Intent(getMainActivity(), SplashActivity.class);

                                startActivity(intent);

                                getActivity().finish();
                              }
                            })
                        .fail(
                            new FailCallback<Throwable>() {
                              @Override
                              public void onFail(Throwable rejection) {
                                // On failure the account and session are left as they were and the
                                // error message is also shown as a toast.
                                deleteDialog.showError("Account Deletion Failed");

                                Toast
                                    .makeText(
                                        getActivity(), rejection.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                              }
                            });
                }
              }
            });
  }

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Two items, take or choose a photo; PowerMenu routes them to the two @PIMenuMethod handlers
    // below.
    menu
        .add(Menu.NONE, R.id.takePhoto, Menu.NONE, getString(R.string.take_photo))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    menu
        .add(Menu.NONE, R.id.choosePhoto, Menu.NONE, getString(R.string.choose_photo))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
  }

  @PIMenuMethod
  private void onMenuItemClickTakePhoto() {

    // With camera permission already granted the camera opens at once; otherwise the request
    // result decides in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      launchCameraPickerScreen();
    } else {
      requestPermissions(new String[]{Manifest.permission.CAMERA},
          PERMISSION_REQUEST_CODE_CAMERA);
    }
  }

  @PIMenuMethod
  private void onMenuItemClickChoosePhoto() {
    launchLibraryPickerScreen();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_CODE_CAMERA:
        // Only the first result is checked because a single permission is requested; a denial does
        // nothing.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchCameraPickerScreen();
        }
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      Uri uri;

      // Library Selection view returns resultCode as -1, which is equivalent to getMainActivity().RESULT_OK, so unless error is
      // returned by that, data will be non null
      if (requestCode == CAMERA_REQUEST
          || resultCode != getMainActivity().RESULT_OK) {

        // on Camera request code, check camera cache
        if (TakePhotoCache.getSharedInstance().getBitMap() != null) {
          // fetch camera image disk cache  temporary path
          TakePhotoCache cache = TakePhotoCache.getSharedInstance();
          uri = Uri.fromFile(new File(cache.getPhotoPath()));
        } else {
          uri = null;
        }
      } else {
        uri = data.getData();
      }

      if (uri != null) {
        // image is from disk... so we havent loaded it yet... lets copy it to our cache.
        String destPath = getActivity().getCacheDir().toString() + "/profile.png";
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(destPath);
        // Copies the picture into the cache directory, and the streams are closed once the copy is
        // done.
        copyFile(in, out);
        in.close();
        out.close();

        if (destPath != null) {
          Bitmap image = getImage(destPath);
          setImage(image);
          mImagePath = destPath;
          // The flag is raised only after the picture has been copied and shown, so a failed copy
          // leaves the previous picture state in place.
          isPictureChanged = true;
        }
      }
    } catch (Throwable e) {
      // Any failure while reading the picture is logged at debug level and otherwise ignored.
      FZLog.d(TAG, e.getMessage());
    }

    // The base class gets the result after the picture handling, whatever happened above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void copyFile(InputStream in, OutputStream out) throws IOException {
    // Copies in 1024-byte chunks until read returns -1; a 2500-byte file is written as 1024, 1024
    // and 452 bytes, and the caller closes both streams.
    byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  protected Bitmap getImage(String filePath) {

    BitmapFactory.Options options = new BitmapFactory.Options();
    // First pass reads only the image size, so no pixels are loaded before the sample size is
    // chosen.
    options.inJustDecodeBounds = true;

    Bitmap bmp;

    try {
      FileInputStream fin = new FileInputStream(filePath);
      BitmapFactory.decodeStream(fin, null, options);
      fin.close();

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      // The sample size comes from the real bounds and a 200 by 200 target, so the second decode
      // loads a smaller bitmap.
      decodeOptions.inSampleSize = CameraUtils.calculateInSampleSize(options, 200, 200);

      fin = new FileInputStream(filePath);
      bmp = BitmapFactory.decodeStream(fin, null, decodeOptions);
      int exifRotation = CameraActivity.getExifOrientation(filePath);
      // A positive EXIF angle rotates the decoded bitmap into a new one; 90 degrees swaps its
      // width and height.
      if (exifRotation > 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(exifRotation);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
      }
      fin.close();

      return bmp;
    } catch (IOException ignored) {
      return null;
    }
  }

  protected void setImage(Bitmap image) {
    // Shows the new picture at once with the same rounded transformation, sized by the
    // workout-summary image dimensions.
    userImage
        .transform(mTransformation)
        .resize(
            (int) getResources().getDimension(R.dimen.workout_summary_image_width),
            (int) getResources().getDimension(R.dimen.workout_summary_image_height))
        .setImageDrawable(new BitmapDrawable(getResources(), image));
  }

  @Override
  public boolean onBackPressed() {
    // With unsaved field edits the back press is consumed and the user is asked whether to save.
    if (isChanged) {
      if (getMainActivity() != null) {
        getMainActivity()
            .getDialogModule()
            .makeQuestion(
                getString(R.string.alert_unfinished_changes),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                      // Yes runs the normal Done flow, which leaves the screen itself once the
                      // update succeeds.
                      onMenuItemClickDone(null);
                    } else {
                      // Clearing the flag first means the repeated back press no longer prompts
                      // and reaches the base class.
                      isChanged = false;
                      getMainActivity().onBackPressed();
                    }
                  }
                });
      }

      return true;
    }

    return super.onBackPressed();
  }

  private void launchCameraPickerScreen() {
    // The camera screen's result arrives in onActivityResult under CAMERA_REQUEST and is read from
    // the photo cache.
    startActivityForResult(TakePhotoActivity.getCameraIntent(getMainActivity()), CAMERA_REQUEST);
  }

  private void launchLibraryPickerScreen() {
    // A pick action limited to images; its result carries the chosen picture's URI in the returned
    // intent's data.
    Intent intent = new Intent(Intent.ACTION_PICK, null);
    intent.setType("image/*");
    startActivityForResult(intent, SELECT_PICTURE);
  }
}
