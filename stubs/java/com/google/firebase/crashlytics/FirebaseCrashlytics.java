package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (not served here): no crash service exists on this host, so
 * breadcrumbs, the user id and recorded exceptions go to the Android log.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, "" + message);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }

    public void recordException(Throwable throwable) {
        // A null throwable throws here, while Crashlytics ignores it.
        Log.e(TAG, "" + throwable.getMessage(), throwable);
    }
}
