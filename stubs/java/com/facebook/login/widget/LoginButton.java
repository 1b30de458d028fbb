package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's login button (not served here): a plain Button; a tap asks the
 * stand-in LoginManager, which signs nobody in, so the registered callback is never called.
 */
public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> permissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    /**
     * Ignores both arguments, while the SDK delivers the login result to callback via
     * callbackManager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginButton.this.fragment, LoginButton.this.permissions);
            }
        });
    }
}
