/*
 * Shows either a login or a sign-up form, chosen by the isLogin argument, which sets the title,
 * layout and loading-dialog text. Views and click handlers are bound through PowerInflater's
 * @PIView and @PIMethod annotations. Submitting validates the fields, sends a JSON body through
 * User.login or User.register, and on success starts MainActivity and finishes the host activity.
 * A Facebook access token that already exists triggers a token-based login as soon as the view is
 * created. A forgot-password dialog checks the address format before calling User.recover, and the
 * register button's visibility follows the registration setting whenever Messenger reports a
 * settings change.
 */
package com.jallafen.android.common.fragments.splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.LoadingDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.views.EditTextDialogBuilder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * As a Messenger.Observer it receives the settings-changed message in handleMessage, which is
 * registered for in onCreate.
 */
public class LoginSignupFragment extends Fragment implements Messenger.Observer {
  private static final String TAG = "LoginSignupFragment";

  /**
   * Filled from the "isLogin" argument by PowerInflater.loadBundle in onCreate. It defaults to
   * true, so a fragment created without arguments shows the login form; onClickRegisterButtonView
   * passes false to open the sign-up form.
   */
  @PIArg private boolean isLogin = true;

  /**
   * Shared by the form-submit and Facebook login paths. It is dismissed on success, switched to an
   * error by showError on a failed request, and closed with dismissSuper when validation fails
   * before any request is sent.
   */
  private LoadingDialog mLoginSignupDialog;
  private LoadingDialog recoverDialog;
  /**
   * Created in setupFbLogin. onActivityResult forwards results to it so the Facebook SDK can
   * deliver the login outcome to the registered callback.
   */
  CallbackManager mCallbackManager;

  /**
   * Bound from the inflated layout. nickname and passwordConfirm are only read in sign-up mode.
   */
  @PIView private EditText nickname;
  @PIView private EditText email;
  @PIView private EditText password;
  @PIView private EditText passwordConfirm;
  @PIView private Button loginsignup;
  @PIView private TextView signupTextView;
  @PIView private View registerButtonView;
  @PIView private View fbLogin;
  @PIView private View orContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before anything reads isLogin, because the title, the dialog text and later the
    // layout all depend on it.
    PowerInflater.loadBundle(this, getArguments());
    getActivity().getActionBar().setDisplayShowTitleEnabled(true);
    getActivity().getActionBar().setTitle(getString(isLogin ? R.string.login_title : R.string.signup_title));

    // Lets the register button appear or disappear if the registration flag changes while this
    // screen is open, not only when it is first shown.
    Messenger.getInstance().register("services::settings::data::changed", this);

    mLoginSignupDialog = new LoadingDialog(getActivity())
        .setMessage(getString(isLogin ? R.string.logging_in : R.string.signing_up))
        .setFinalMessage(getString(R.string.login_success_message));

    recoverDialog = new LoadingDialog(getActivity())
        .setMessage(getString(R.string.recovering))
        .setFinalMessage(getString(R.string.recovery_email_sent_message));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the soft keyboard so it does not stay on screen after the fragment leaves the
    // foreground.
    dismissKeyboard();
  }

  @Override
  public void onResume() {
    super.onResume();

    final TagManager tagManager = TagManager.getInstance(this.getContext());

    DataLayer dataLayer = tagManager.getDataLayer();

    // Push a screen view event.
    dataLayer.pushEvent("screenView",
            DataLayer.mapOf("screenName", TAG));

    FirebaseCrashlytics.getInstance().log(TAG);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding, the Facebook login activity's result never reaches the callback
    // registered in setupFbLogin.
    mCallbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    getActivity().getActionBar().show();
    // The fields annotated with @PIView are used from onViewCreated on, so they are bound during
    // this inflation step.
    View v = PowerInflater.inflate(this, getActivity(), isLogin ? R.layout.fragment_login : R.layout.fragment_signup);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The Facebook button and its "or" separator are hidden in both modes, whatever the layout
    // declares.
    orContainer.setVisibility(View.GONE);
    fbLogin.setVisibility(View.GONE);

    if (!isLogin) {
      // Puts the long app name in place of the PRODUCT_DISPLAY_NAME placeholder in the sign-up
      // text.
      String signupText = getResources().getString(R.string.wt_signup_text).replace("PRODUCT_DISPLAY_NAME", getResources().getString(R.string.app_name_long));
      signupTextView.setText(signupText);
    }

    // Pre-fills the email of a stored user so a returning user only has to type the password.
    User user = User.currentUser();
    if (user != null) {
      email.setText(user.getEmail());
    }

    // If a token is left over from an earlier Facebook session, the backend login starts straight
    // away without any user action.
    if (AccessToken.getCurrentAccessToken() != null) {
      loginWithFacebook();
    }

    password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The Done key on the password field submits the form just as tapping the button does.
        // Returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onClickLoginsignup(loginsignup);
          return true;
        }
        return false;
      }
    });

    // Applies the current registration setting once. Later changes arrive through handleMessage.
    updateRegistrationUi();
  }

  /**
   * Receives the wt_fb_login view as a LoginButton and requests only the "email" read permission.
   */
  @PIMethod(id = R.id.wt_fb_login)
  private void setupFbLogin(final LoginButton loginButton) {
    loginButton.setReadPermissions("email");

    // Callback registration
    loginButton.setFragment(this);
    mCallbackManager = CallbackManager.Factory.create();
    loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(final LoginResult loginResult) {
        // The backend login needs an email. If the user declined that permission, the dialog
        // offers to ask for "email" again. Cancelling logs out of Facebook, so the next
        // onViewCreated finds no current token and does not log in automatically.
        if (loginResult.getAccessToken().getPermissions().contains("email")) {
          loginWithFacebook();
        } else {
          final String missingEmailMessage = getString(R.string.alert_facebook_missing_email);
          final String title = getString(R.string.login_title);
          new AlertDialog.Builder(getActivity())
              .setTitle(title)
              .setMessage(missingEmailMessage)
              .setPositiveButton(R.string.alert_authorize, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  final List<String> permissionNeeds = Arrays.asList("email");
                  LoginManager.getInstance().logInWithReadPermissions(loginButton.getFragment(), permissionNeeds);
                }
              })
              .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                  LoginManager.getInstance().logOut();
                }
              })
              .show();
        }
      }

      @Override
      public void onCancel() {
        // Clearing the Facebook session on cancel stops a half-finished login from being picked up
        // by the token check in onViewCreated.
        LoginManager.getInstance().logOut();
      }

      @Override
      public void onError(FacebookException exception) {

      }
    });
  }

  @PIMethod(id = R.id.wt_loginsignup)
  private void onClickLoginsignup(Button loginSignup) {
    mLoginSignupDialog.setTimeOut(100000000);
    mLoginSignupDialog.show();

    // These locals shadow the fields of the same name, so the field views are reached through
    // this.
    String email = this.email.getText().toString();
    String password = this.password.getText().toString();

    boolean validInput = true;
    String errorMessage = "";
    if (isLogin) {
      // Login
      if (StringUtils.stringNullOrEmpty(email) && StringUtils.stringNullOrEmpty(password)) {
        mLoginSignupDialog.dismissSuper();
        DialogModule.makeDialog(loginSignup.getContext(), getString(R.string.alert_login_empty_field),
            getString(R.string.login_title),
            getString(R.string.close), null);
      } else if (StringUtils.stringNullOrEmpty(email)) {
        mLoginSignupDialog.dismissSuper();
        DialogModule.makeDialog(loginSignup.getContext(), getString(R.string.alert_login_empty_email),
            getString(R.string.login_title),
            getString(R.string.close), null);
      } else if (StringUtils.stringNullOrEmpty(password)) {
        mLoginSignupDialog.dismissSuper();
        DialogModule.makeDialog(loginSignup.getContext(), getString(R.string.alert_login_empty_password),
            getString(R.string.login_title),
            getString(R.string.close), null);
      } else if (this.hasWhitespace(email)) {
        mLoginSignupDialog.dismissSuper();
        DialogModule.makeDialog(loginSignup.getContext(), getString(R.string.alert_login_contains_whitespace),
            getString(R.string.login_title),
            getString(R.string.close), null);
      } else {
        // The login body is flat, {"email", "password"}, while the sign-up body below nests its
        // fields under "user".
        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("password", password);

        User.login(user).done(new DoneCallback() {
          @Override
          public void onDone(Object o) {
            mLoginSignupDialog.dismiss();
            startMainActivity();
          }
        }).fail(new FailCallback() {
          @Override
          public void onFail(Object o) {
            mLoginSignupDialog.showError("Login Failed");
            // The fail value is cast to Throwable, and its message is shown in a short toast.
            Toast.makeText(getActivity(), ((Throwable)o).getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
      }
    } else {
      // Sign Up
      String name = this.nickname.getText().toString();
      String passwordConfirm = this.passwordConfirm.getText().toString();

      // The sign-up checks run in order: nickname, email, password, confirmation, then whether the
      // passwords match. A failed check only records errorMessage, and one alert is shown at the
      // end. For example, password "abc" with confirmation "abd" reaches the final else and
      // reports alert_error_password_match.
      if (StringUtils.stringNullOrEmpty(name)) {
        validInput = false;
        errorMessage = getString(R.string.alert_no_username);
      } else if (StringUtils.stringNullOrEmpty(email)) {
        validInput = false;
        errorMessage = getString(R.string.alert_no_email);
      } else if (StringUtils.stringNullOrEmpty(password)) {
        validInput = false;
        errorMessage = getString(R.string.alert_no_password);
      } else if (StringUtils.stringNullOrEmpty(passwordConfirm)) {
        validInput = false;
        errorMessage = getString(R.string.alert_no_confirm);
      } else if (password.equals(passwordConfirm)) {
        // The body has the shape {"user": {"email", "password", "nickname"}}.
        JSONObject user = new JSONObject();
        user.put("email", email);
        user.put("password", password);
        user.put("nickname", name);

        JSONObject userAuth = new JSONObject();
        userAuth.put("user", user);

        User.register(userAuth).done(new DoneCallback() {
          @Override
          public void onDone(Object o) {
            mLoginSignupDialog.dismiss();
            startMainActivity();
          }
        }).fail(new FailCallback() {
          @Override
          public void onFail(Object o) {
            mLoginSignupDialog.showError("Registration Failed");
            Toast.makeText(getActivity(), ((Throwable)o).getMessage(), Toast.LENGTH_SHORT).show();
          }
        });

      } else {
        validInput = false;
        errorMessage = getString(R.string.alert_error_password_match);
      }

      // validInput is false only on the branches that sent no request, so the alert never shows
      // while a registration call is in flight.
      if (!validInput) {
        mLoginSignupDialog.dismissSuper();
        DialogModule.makeDialog(loginSignup.getContext(), errorMessage,
            getString(R.string.signup_title),
            getString(R.string.close), null);
      }
    }
  }

  @PIMethod(id = R.id.wt_forgot_password)
  private void onClickForgotPassword() {
    // Asks for an email address. The ValidityChecker tests it against Android's email pattern; a
    // non-matching entry shows a toast through onFailure, and a matching one reaches onSuccess.
    EditTextDialogBuilder edt = new EditTextDialogBuilder(getActivity(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
    edt.setTitle(getString(R.string.alert_enter_email_address));
    edt.setNegativeButton(getString(R.string.cancel), null);
    edt.setPositiveButton(getString(R.string.date_time_done), null);
    edt.setValidityChecker(new EditTextDialogBuilder.ValidityChecker() {
      @Override
      public boolean isValid(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
      }
    }).setInputCheckListener(new EditTextDialogBuilder.InputCheckListener() {
      @Override
      public void onFailure(String s) {
        Toast.makeText(getActivity(), getString(R.string.alert_invalid_email), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSuccess(String s) {
        recoverDialog.show();

        // Connection Call
        User.recover(s).done(new DoneCallback() {
          @Override
          public void onDone(Object o) {
            // A resolved request can still mean failure. The dialog closes normally only when the
            // response JSON's "success" equals 1; any other value shows the error.
            JSONObject json = (JSONObject)((Api.ApiResponse)o).getJson();
            int success = json.getInteger("success");
            if (success == 1) {
              recoverDialog.dismiss();
            } else {
              recoverDialog.showError("Recovery Failed");
            }
          }
        }).fail(new FailCallback() {
          @Override
          public void onFail(Object o) {
            recoverDialog.showError("Recovery Failed");
            Toast.makeText(getActivity(), ((Throwable)o).getMessage(), Toast.LENGTH_SHORT).show();
          }
        });

      }
    });
    edt.show();
  }

  @PIMethod(id = R.id.wt_signup_button)
  private void onClickRegisterButtonView() {
    // Builds a new instance of this fragment with isLogin set to false and swaps it into
    // R.id.container. The back-stack entry lets Back return to the login form.
    LoginSignupFragment fragment = new LoginSignupFragment();
    Bundle args = new Bundle();
    args.putBoolean("isLogin", false);
    fragment.setArguments(args);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.addToBackStack(null);
    ft.replace(R.id.container, fragment, getString(R.string.tag_login_signup)).commit();
    // Shows the up arrow, because the sign-up form was pushed on top of the login form.
    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void handleMessage(String name, Map<String, ?> data) {
    // Only the settings-changed message is handled; any other name is ignored.
    if (name.equals("services::settings::data::changed")) {
      updateRegistrationUi();
    }
  }

  private void updateRegistrationUi() {
    // The handler is registered in onCreate, before onCreateView binds the views, so a message can
    // arrive while this field is still null.
    if (registerButtonView == null) {
      return;
    }
    if (Settings.getInstance().getAllowRegistration()) {
      registerButtonView.setVisibility(View.VISIBLE);
    } else {
      registerButtonView.setVisibility(View.GONE);
    }
  }

  private void loginWithFacebook() {
    // The body carries only the current Facebook token, under "fb_auth_token". Both callers reach
    // this point only when a current token exists.
    JSONObject fbToken = new JSONObject();
    fbToken.put("fb_auth_token", AccessToken.getCurrentAccessToken().getToken());

    mLoginSignupDialog.show();

    User.login(fbToken).done(new DoneCallback() {
      @Override
      public void onDone(Object o) {
        mLoginSignupDialog.dismiss();
        startMainActivity();
      }
    }).fail(new FailCallback() {
      @Override
      public void onFail(Object o) {
        mLoginSignupDialog.showError("Login Failed");
      }
    }).always(new AlwaysCallback() {
      @Override
      public void onAlways(Promise.State state, Object o, Object o2) {

      }
    });
  }

  private void startMainActivity() {
    // These calls come from asynchronous callbacks that can fire after the fragment has detached,
    // when getActivity returns null. Finishing the activity removes the login screen, so Back from
    // MainActivity does not come back here.
    if (getActivity() != null) {
      startActivity(new Intent(getActivity(), MainActivity.class));
      getActivity().finish();
    }
  }

  /**
   * Dismisses the keyboard.
   */
  protected void dismissKeyboard() {
    // Hiding the keyboard is best effort: a missing view or activity, or any other failure, is
    // swallowed so that onPause cannot crash.
    try {
      final View v = getView();
      final View rootView = v.getRootView();
      final InputMethodManager inputManager = (InputMethodManager) getActivity()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    } catch (Throwable t) {
    }
  }

  /**
   * Reports whether str contains any character matched by the regex \s, such as a space, tab or
   * newline; null counts as no whitespace. For example, "a b" gives true and "ab" gives false.
   */
  private Boolean hasWhitespace(String str) {
    if (str == null) {
      return false;
    }

    String WHITESPACE_PATTERN_STRING = "\\s";
    Pattern WHITESPACE_MATCHER = Pattern.compile(WHITESPACE_PATTERN_STRING);

    for (int i = 0; i < str.length(); i++) {
      if (WHITESPACE_MATCHER.matcher(str).find()) {
        return true;
      }
    }
    return false;
  }
}
