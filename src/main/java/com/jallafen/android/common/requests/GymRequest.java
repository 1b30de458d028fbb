/*
 * Searches gyms by a text term without authentication. It parses the "results"/"gym" array of the
 * response into GymSearchObjects on a background executor and saves them to the local database.
 * The list is then handed to the receiver on the main thread. The receiver is called whether or
 * not parsing succeeds.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

public class GymRequest {

    public static void getGymsContainingTerm(final String gymTerm, final CollectionReceiver<GymSearchObject> gymObjectCollectionReceiver) {
        // gymTerm is passed as the URL parameter that RequestHelper.build applies to this search
        // request.
        AppRequest.execute(RequestHelper.SEARCH_GYMS, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Parsing and the database write run off the response callback, on a background
                // executor.
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // stays null if the response could not be parsed
                        ArrayList gyms = null;

                        try {
                            // A missing "results" object or "gym" array throws here. It is caught
                            // below, so the receiver gets null.
                            JSONArray gymArray = response.getJSONObject("results").getJSONArray("gym");
                            // Once this line runs, a later failure leaves gyms as an empty or
                            // already parsed list rather than null.
                            gyms = new ArrayList<>();
                            gyms = ListUtils.getListFromJson(GymSearchObject.class, gymArray, gyms);
                            SingleDBManager.getSharedInstance().addAllInBackground(gyms);
                        } catch (Throwable e) {
                            FZLog.d(GymRequest.class.getSimpleName(), e.getMessage());
                        } finally {
                            // Copied into a final local, since gyms is reassigned and cannot be
                            // captured by the inner Runnable.
                            final ArrayList result = gyms;
                            // This sits in the finally block, so the receiver is always called on
                            // the main thread, even after an exception.
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    gymObjectCollectionReceiver.onCollectionReceived(result);
                                }
                            });
                        }
                    }
                });
            }
        }, "", gymTerm);
    }

}
