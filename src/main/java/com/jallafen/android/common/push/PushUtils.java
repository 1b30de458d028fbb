package com.jallafen.android.common.push;

import com.jallafen.android.common.services.Debug;

/**
 * Registers this device for push messages with the app's server. A registration needs the push
 * service's device token; this host has no push service (Firebase Messaging is a stand-in that
 * never issues a token), so there is nothing to register and nothing to withdraw.
 */
public class PushUtils {

    private static final String TAG = "PushUtils";

    /**
     * Only logs, so it can be called at any time with no effect.
     */
    public static void checkPushRegistration() {
        Debug.getInstance().add(Debug.Level.info, TAG, "no push service: device not registered");
    }

    /**
     * Only logs; no registration exists to withdraw.
     */
    public static void deregister() {
        Debug.getInstance().add(Debug.Level.info, TAG, "no push service: nothing to deregister");
    }
}
