package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login manager (not served here). There is no Facebook sign-in on
 * this host: a login request opens nothing and signs nobody in; logOut drops the current token.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Does nothing here, while the SDK opens Facebook's login flow from the fragment.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
