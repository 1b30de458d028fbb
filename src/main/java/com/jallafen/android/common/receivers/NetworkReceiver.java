/*
 * One shared receiver holds a list of listeners, each added once, and on every connectivity
 * broadcast tells all of them whether an active network is connected.
 */
package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity broadcasts (registered by Application) and tells its listeners whether the
 * device is now connected.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Created lazily under the class lock by getSharedReceiver.
     */
    private static NetworkReceiver sharedReceiver;

    private final List<InternetConnectionChangedListener> listeners = new ArrayList<InternetConnectionChangedListener>();

    public interface InternetConnectionChangedListener {
        void internetConnectionChanged(boolean connected);
    }

    public static synchronized NetworkReceiver getSharedReceiver() {
        if (NetworkReceiver.sharedReceiver == null) {
            NetworkReceiver.sharedReceiver = new NetworkReceiver();
        }
        return NetworkReceiver.sharedReceiver;
    }

    public synchronized void addInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
        // Duplicates are found with equals, so adding the same listener twice still gives it one
        // call per broadcast.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Having no active network at all, as in airplane mode, counts as disconnected.
        boolean connected = activeNetwork != null && activeNetwork.isConnected();

        List<InternetConnectionChangedListener> current;
        // Listeners are copied under the lock and called outside it. A listener may then add
        // listeners during its call without disturbing this loop, and a slow listener does not
        // block callers of addInternetConnectionChangedListener.
        synchronized (this) {
            current = new ArrayList<InternetConnectionChangedListener>(this.listeners);
        }
        for (InternetConnectionChangedListener listener : current) {
            listener.internetConnectionChanged(connected);
        }
    }
}
