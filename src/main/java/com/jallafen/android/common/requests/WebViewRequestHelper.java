/*
 * Describes the screens opened in a web view. Each constant pairs an endpoint format with a title
 * string resource. getUrl appends the formatted endpoint to Settings.webBaseUrl, and getIntent
 * packs the title and URL into a Bundle. DEFAULT and RUN_KEEPER override URL building.
 */
package com.jallafen.android.common.requests;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.util.StringUtils;

public enum WebViewRequestHelper {

    /**
     * The first parameter is used as the whole URL, so calling this with no parameters throws.
     */
    DEFAULT("", 0) {
        @Override
        public String getUrl(Object... urlParams) {
            return urlParams[0].toString();
        }
    },
    ACTIVITY("activity", R.string.menu_activity),
    /**
     * %d needs an integer parameter; for example, GROUP.getUrl(42) gives the base URL plus
     * "/groups/42".
     */
    GROUP("groups/%d", R.string.group_title),
    /**
     * The endpoint is empty, so build returns "" and the URL is the base URL alone.
     */
    NOTIFICATIONS("", R.string.notifications),
    RUN_KEEPER("", R.string.runkeeper) {
        @Override
        public String getUrl(Object... urlParams) {
            return String.format("https://runkeeper.com/apps/authorize?response_type=code&client_id=%s&redirect_uri=%s", Application.getResourceString(R.string.RUNKEEPER_CLIENT_ID), Application.getResourceString(R.string.RUNKEEPER_CALLBACK_URL));
        }

        @Override
        public Bundle getIntent(Object... urlParams) {
            // super.getIntent() still calls the overridden getUrl, so "Url" holds the RunKeeper
            // authorize address.
            Bundle bundle = super.getIntent();
            bundle.putBoolean("RunKeeper", true);
            bundle.putBoolean("ShowBack", true);
            return bundle;
        }
    };

    private final String mEndpoint;
    private int mTitle;

    WebViewRequestHelper(String endPoint, int titleRes) {
        mEndpoint = endPoint;
        mTitle = titleRes;
    }

    public String getUrl(Object... urlParams) {
        String urlString = Settings.webBaseUrl();
        urlString += build(urlParams);
        return urlString;
    }

    public String build(Object... urlParams) {
        if (StringUtils.stringNotNullOrEmpty(mEndpoint)) {
            // Too few parameters for the format throw an exception, and extra parameters are
            // ignored.
            return "/" + String.format(mEndpoint, urlParams);
        }
        return "";
    }

    public Bundle getIntent(Object... urlParams) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", Application.getResourceString(mTitle));
        bundle.putString("Url", getUrl(urlParams));
        return bundle;
    }
}
