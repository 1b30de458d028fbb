package com.jallafen.android.common.services;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide settings holder; fields start false/empty and are replaced wholesale by each
 * successful settings response, so readers always see the last payload that arrived.
 */
public class Settings implements Messenger.Observer {

    public static final String SERVICES_SETTINGS_DATA_CHANGED = "services::settings::data::changed";

    private static final String TAG = "Settings";
    private static Settings instance;

    private Boolean allowRegistration = false;
    private Boolean allowEditingWorkouts = false;
    private Boolean allowLoggingCustomWorkouts = false;
    private Boolean hideTotalTime = false;
    private Boolean hideTotalWeight = false;
    private Boolean hideTotalDistance = false;
    private Boolean hideTotalCalories = false;
    private Boolean hideSuggestedSets = false;
    private Boolean trainerMode = false;
    /**
     * Empty JSONArray seen through a List view so getTabs returns an empty list, not null, before
     * any payload arrives.
     */
    private List<String> tabs = (List<String>) (List) new JSONArray();
    private List<JSONObject> menu = (List<JSONObject>) (List) new JSONArray();
    /**
     * Starts with an empty object so getI18n().format works before settings load; every key path
     * then resolves to "".
     */
    private I18n i18n = new I18n(new JSONObject());

    /**
     * Synchronized so concurrent first callers cannot build two instances, which would register
     * two observers and fire two requests.
     */
    public static synchronized Settings getInstance() {
        if (Settings.instance == null) {
            Settings.instance = new Settings();
            Log.i(Settings.TAG, "Settings");
        }
        return Settings.instance;
    }

    /**
     * Builds and blocks on a first settings request before returning, so the first getInstance()
     * call pays for a network or cache read.
     */
    public Settings() {

        // Observers
        Messenger.getInstance().register("services::user::data::changed", this);
        Messenger.getInstance().register("services::resource::seed::finished", this);

        // Sane defaults
        this.allowRegistration = false;
        this.allowEditingWorkouts = false;
        this.allowLoggingCustomWorkouts = false;
        this.hideTotalTime = false;
        this.hideTotalWeight = false;
        this.hideTotalDistance = false;
        this.hideTotalCalories = false;

        // Try to load synchronously
        String url = apiBaseUrl() + "/settings";
        // Uses the default cache policy, unlike refresh, so a cached payload can fill the fields
        // at once; a null result leaves the defaults untouched.
        JSONObject json = (JSONObject) Api.getInstance().get(url, null);
        // No change message here: no observer can hold this instance yet while it is still being
        // built.
        this.updateSettings(json, false);

        // Try refreshing
        this.refresh();
    }

    /**
     * Handles Messenger Observer messages
     * @param name - message name
     * @param message - message object
     */
    @Override
    public void handleMessage(String name, Map<String, ?> message) {

        // A user change can switch apiBaseUrl, and a finished seed may change the payload, so both
        // refetch settings.
        if (name.equals("services::user::data::changed")) {
            // Refresh data
            Settings.this.refresh();
        } else if (name.equals("services::resource::seed::finished")) {
            // Refresh data
            Settings.this.refresh();
        }
    }

    /**
     * Will refresh the settings object
     */
    public void refresh() {
        String url = Settings.apiBaseUrl() + "/settings";
        // Ignore bypasses the cache so this always fetches fresh values; the error is dropped and
        // a null response keeps the current settings.
        Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {

            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (response != null) {
                    JSONObject json = (JSONObject)response.getJson();
                    // Posts SERVICES_SETTINGS_DATA_CHANGED once the new values are in place.
                    Settings.this.updateSettings(json, true);
                }
            }
        });
    }

    /**
     * Getters
     */
    public Boolean getAllowRegistration() {
        return allowRegistration;
    }

    public Boolean getAllowEditingWorkouts() {
        return allowEditingWorkouts;
    }

    public Boolean getAllowLoggingCustomWorkouts() { return allowLoggingCustomWorkouts; }

    public Boolean getHideTotalTime() { return hideTotalTime; }

    public Boolean getHideTotalWeight() { return hideTotalWeight; }

    public Boolean getHideTotalDistance() { return hideTotalDistance; }

    public Boolean getHideTotalCalories() { return hideTotalCalories; }

    public Boolean getHideSuggestedSets() { return hideSuggestedSets; }

    public Boolean getTrainerMode() { return trainerMode; }

    public List<String> getTabs() {
        return this.tabs;
    }

    public List<JSONObject> getMenu() {
        // A payload without "menu" stores null here; callers get an empty list instead.
        return menu == null ? new ArrayList<JSONObject>() : menu;
    }

    /**
     * Will return the i18n data from the settings request
     */
    public I18n getI18n() {
        return i18n;
    }

    /**
     * Will update the application settings
     * @param settings - json object with settings values
     * @param postNotification - post change message notification
     */
    private void updateSettings(JSONObject settings, Boolean postNotification) {

        // Sanity check
        if (settings == null) {
            // A failed request leaves every previous value in place rather than resetting to
            // defaults.
            return;
        }

        // Set values
        this.allowRegistration = settings.getBooleanValue("allow_registration");
        this.allowEditingWorkouts = settings.getBooleanValue("allow_editing_workouts");
        this.allowLoggingCustomWorkouts = settings.getBooleanValue("allow_logging_custom_workouts");
        this.hideTotalTime = settings.getBooleanValue("hide_total_time");
        this.hideTotalWeight = settings.getBooleanValue("hide_total_weight");
        this.hideTotalDistance = settings.getBooleanValue("hide_total_distance");
        this.hideTotalCalories = settings.getBooleanValue("hide_total_calories");
        this.hideSuggestedSets = settings.getBooleanValue("hide_suggested_sets");
        this.trainerMode = settings.getBooleanValue("trainer_mode");
        // Unlike the flags, a missing "tabs" key stores null, and getTabs returns that null as is.
        this.tabs = (List<String>) (List) settings.getJSONArray("tabs");
        this.menu = (List<JSONObject>) (List) settings.getJSONArray("menu");
        // A missing "i18n" key gives an I18n with null data; lookups then return "".
        this.i18n = new I18n(settings.getJSONObject("i18n"));

        // Post notification
        if (postNotification) {
            // Fired only after all fields are assigned, so observers never read a half-updated
            // mix.
            Messenger.getInstance().trigger(SERVICES_SETTINGS_DATA_CHANGED);
        }
    }

    /**
     * Helper method for resolving the i18n path
     *
     * @param i18n - object to resolve path from
     * @param path - formatted path (dot-seperated)
     * @return the string found at the path, or an empty string
     */
    private String valueForKeyPath(JSONObject i18n, String path) {

        // Setup
        String[] keys = path.split("\\.");
        // Walks one dotted segment per step, e.g. "workout.title" reads data["workout"]["title"].
        int i = 0;

        // Iterate over the path
        while (i < keys.length) {
            String key = keys[i];

            // Check to see if the object exists at this position in the path
            if (i18n == null) {
                break;
            }

            // Instance of string
            if (i18n.get(key) instanceof String) {
                // A string found before the last segment is returned early, so "a.b.c" gives
                // data["a"] when that is already a string.
                return (String)i18n.get(key);
            } else if (i18n.get(key) instanceof JSONObject) {
                i18n = (JSONObject) i18n.get(key);
            } else {
                // Any other type or missing key ends the walk, and the caller gets "".
                break;
            }

            // Update iterator
            i++;
        }

        // Return empty string
        return "";
    }

    /**
     * Will return the default api server url
     */
    public static String apiBaseUrl() {

        // Set default
        String apiBaseURL = User.currentUser == null ? null : User.currentUser.getApiBaseUrl();

        // Attempt to grab from config file
        if (!StringUtils.stringNotNullOrEmpty(apiBaseURL)) {
            // Falls back to the bundled resource when there is no user or the user's URL is null
            // or empty.
            apiBaseURL = Application.getInstance().getString(R.string.api_base_url);
        }

        return apiBaseURL;
    }

    /**
     * Will return the default web server url
     */
    public static String webBaseUrl() {

        // Set default
        String webBaseUrl = User.currentUser == null ? null : User.currentUser.getWebBaseUrl();

        // Attempt to grab from config file
        if (!StringUtils.stringNotNullOrEmpty(webBaseUrl)) {
            webBaseUrl = Application.getInstance().getString(R.string.web_base_url);
        }

        return webBaseUrl;
    }

    public Boolean hideAllStats() {
        // True only when all four totals are hidden; hideSuggestedSets takes no part.
        return (this.hideTotalTime && this.hideTotalWeight && this.hideTotalDistance && this.hideTotalCalories);
    }

    /**
     * I18n
     */
    public class I18n {

        JSONObject data;

        /**
         * Initializes the i18n object with a new json object
         * @param data - the i18n values
         */
        public I18n(JSONObject data) {
            this.data = data;
        }

        /**
         * Will format a string with interpolated values
         * @param template - the template to format with the values provided
         * @param values - any interpolated values
         * @return the formatted string
         */
        public String format(String template, Object... values) {

            // Add i18n values to the string
            Pattern re = Pattern.compile("%\\{([^}]+)\\}");
            Matcher matcher = re.matcher(template);
            while (matcher.find()) {
                String rgx = matcher.group(0), path = matcher.group(1);
                // Replaces every copy of the placeholder at once; a value holding "%{...}" can be
                // matched again on later find() calls.
                template = template.replace(rgx, Settings.this.valueForKeyPath(this.data, path).replace("%", "%%"));
            }

            // Runs after substitution; a '%' in a looked-up value was doubled above, so it prints
            // as a literal percent sign.
            return String.format(template, values);
        }
    }

}
