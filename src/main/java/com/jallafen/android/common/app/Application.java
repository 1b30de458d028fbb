package com.jallafen.android.common.app;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.utils.FastDateTimeZoneProvider;
import com.lorretor.android.common.GlobalContext;

import org.joda.time.DateTimeZone;

/**
 * The process-wide application object: gives static access to itself and its resources, and
 * starts what nothing else starts (zone provider, network receiver, the resource pass of a user
 * restored from prefs).
 */
public class Application extends android.app.Application {

    private static final String TAG = "Application";
    /**
     * Null until onCreate runs; every static getter below needs it set.
     */
    private static Application instance;

    public static Application getInstance() {
        return Application.instance;
    }

    /*
     * Resources
     */

    public static String getResourceString(int resId) {
        return Application.instance.getString(resId);
    }

    public static int getColorForResource(int resId) {
        // The two-argument getColor with a theme needs API level 23 or newer.
        return Application.instance.getResources().getColor(resId, Application.instance.getTheme());
    }

    public static float getDimension(int resId) {
        return Application.instance.getResources().getDimension(resId);
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the code started below can already reach the app through getInstance.
        Application.instance = this;
        GlobalContext.setContext(this);

        // Joda reads zones through this provider from here on
        DateTimeZone.setProvider(new FastDateTimeZoneProvider());

        // Connectivity changes reach the listeners (Resource resumes its pass when back online)
        this.registerReceiver(NetworkReceiver.getSharedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A user restored from prefs gets the background pass that login would have started
        if (User.currentUser() != null) {
            // Called only for its side effect of creating the instance.
            Resource.getInstance();
        }
        Log.i(Application.TAG, "Application");
    }
}
