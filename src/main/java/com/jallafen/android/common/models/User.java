/*
 * Models a user account parsed from API JSON and holds the process-wide signed-in user in the
 * static currentUser field. The constructor fills fields from a fastjson object and falls back to
 * preset defaults for missing keys. The static request methods wrap Api callbacks in jdeferred
 * promises. After login, registration, update or refresh they re-fetch the user with caching
 * ignored, store that JSON in StaticPrefs under SERVICES_USER_CURRENT_KEY, replace currentUser and
 * trigger SERVICES_USER_DATA_CHANGED through Messenger. currentUser() rebuilds the user lazily
 * from that stored JSON, and logout() clears it along with the other services.
 */
package com.jallafen.android.common.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Debug;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.utils.StaticPrefs;
import com.facebook.login.LoginManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * Serializable is what clone() relies on: the deep copy is a Java serialization round trip, so
 * every field type, including UserRepMax and the Joda DateTime values, must stay serializable.
 */
public class User implements Serializable {

    private static final String TAG = "User";

    /**
     * The constructor only overwrites a default when the JSON yields a non-null value, so these
     * zeros, empty strings and empty lists are what an absent or null key leaves behind.
     */
    protected Long userId = 0L;
    protected Long lastBadgeId = 0L;
    protected Long gymId = 0L;
    protected Long rkId = 0L;
    protected Long level = 0L;
    protected Long privacyLevel = 0L;
    protected Long pointsUntilNextLevel = 0L;
    protected Long rank = 0L;
    protected Long points = 0L;
    protected Long numWorkouts = 0L;
    protected Long totalWeight = 0L;
    protected Long totalCardio = 0L;
    protected Long totalCalories = 0L;
    protected Long weight = 0L;
    protected Long height = 0L;
    protected Float levelCompletion = 0.0f;
    protected String firstName = "";
    protected String lastName = "";
    protected String nickname = "";
    protected String email = "";
    protected String authToken = "";
    protected String gender = "";
    protected String zipCode = "";
    protected String aboutMe = "";
    protected String imageUrl = "";
    protected String apiBaseUrl = "";
    protected String webBaseUrl = "";
    protected String timeZone = "";
    protected String rkAccessToken = "";
    protected List<Long> trainerIds = new ArrayList<Long>();
    protected List<Long> badges = new ArrayList<Long>();
    protected List<UserRepMax> repMaxes = new ArrayList<UserRepMax>();
    protected Boolean isTrainer = false;
    protected Boolean isPremium = false;
    protected Boolean usesMetric = false;
    protected Boolean receiveNewsletter = false;
    /**
     * new DateTime(0) is the Unix epoch, used as the "no timestamp" value when the JSON lacks
     * birthdate, created_at or updated_at.
     */
    protected DateTime birthdate = new DateTime(0);
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);

    /**
     * Preference keys: the first holds the full JSON of the signed-in user, the second a flag
     * telling whether that session came from a Facebook token.
     */
    public static final String SERVICES_USER_CURRENT_KEY = "services::user::current";
    public static final String SERVICES_USER_CURRENT_FACEBOOK_KEY = "services::user::current::facebook";
    /**
     * Event name passed to Messenger.trigger each time currentUser is replaced, patched or
     * cleared, so listeners can re-read the user.
     */
    public static final String SERVICES_USER_DATA_CHANGED = "services::user::data::changed";
    /**
     * Shared in-memory copy of the signed-in user. It is read and replaced by the static methods
     * below and is null after logout() or before currentUser() finds stored data.
     */
    public static User currentUser;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing User, and that
     * reference is written out too when the User is serialized in clone().
     */
    public class UserRepMax implements Serializable {

        protected Long exerciseId = 0L;
        protected Long reps = 0L;
        protected Long weight = 0L;

        /**
         * Keys missing from one rep_maxes entry keep their value of 0, so an entry with only
         * exercise_id yields reps 0 and weight 0.
         */
        public UserRepMax(JSONObject json) {
            if (json.getLong("exercise_id") != null) {
                exerciseId = json.getLong("exercise_id");
            }
            if (json.getLong("reps") != null) {
                reps = json.getLong("reps");
            }
            if (json.getLong("weight") != null) {
                weight = json.getLong("weight");
            }
        }

        public Long getExerciseId() {
            return exerciseId;
        }

        public Long getReps() {
            return reps;
        }

        public Long getWeight() {
            return weight;
        }

    }

    /**
     * Each key is read twice, once for the null check and once for the value. fastjson's getLong,
     * getFloat, getString, getBoolean and getJSONArray return null for an absent key, and that is
     * the case that leaves a field at its default.
     */
    public User(JSONObject json) {
        if (json.getLong("id") != null) {
            userId = json.getLong("id");
        }
        if (json.getLong("last_badge_id") != null) {
            lastBadgeId = json.getLong("last_badge_id");
        }
        if (json.getLong("gym_id") != null) {
            gymId = json.getLong("gym_id");
        }
        if (json.getLong("rk_id") != null) {
            rkId = json.getLong("rk_id");
        }
        if (json.getLong("privacy_level") != null) {
            privacyLevel = json.getLong("privacy_level");
        }
        if (json.getLong("level") != null) {
            level = json.getLong("level");
        }
        if (json.getLong("points_until_next_level") != null) {
            pointsUntilNextLevel = json.getLong("points_until_next_level");
        }
        if (json.getLong("rank") != null) {
            rank = json.getLong("rank");
        }
        if (json.getLong("points") != null) {
            points = json.getLong("points");
        }
        if (json.getLong("num_workouts") != null) {
            numWorkouts = json.getLong("num_workouts");
        }
        if (json.getLong("total_weight") != null) {
            totalWeight = json.getLong("total_weight");
        }
        if (json.getLong("total_cardio") != null) {
            totalCardio = json.getLong("total_cardio");
        }
        if (json.getLong("total_calories") != null) {
            totalCalories = json.getLong("total_calories");
        }
        if (json.getLong("weight") != null) {
            weight = json.getLong("weight");
        }
        if (json.getLong("height") != null) {
            height = json.getLong("height");
        }
        if (json.getFloat("level_completion") != null) {
            levelCompletion = json.getFloat("level_completion");
        }
        if (json.getString("first_name") != null) {
            firstName = json.getString("first_name");
        }
        if (json.getString("last_name") != null) {
            lastName = json.getString("last_name");
        }
        if (json.getString("nickname") != null) {
            nickname = json.getString("nickname");
        }
        if (json.getString("email") != null) {
            email = json.getString("email");
        }
        if (json.getString("auth_token") != null) {
            authToken = json.getString("auth_token");
        }
        if (json.getString("gender") != null) {
            gender = json.getString("gender");
        }
        if (json.getString("zip_code") != null) {
            zipCode = json.getString("zip_code");
        }
        if (json.getString("about_me") != null) {
            aboutMe = json.getString("about_me");
        }
        if (json.getString("profile_image") != null) {
            imageUrl = json.getString("profile_image");
        }
        if (json.getString("api_base_url") != null) {
            apiBaseUrl = json.getString("api_base_url");
        }
        if (json.getString("web_base_url") != null) {
            webBaseUrl = json.getString("web_base_url");
        }
        if (json.getString("time_zone") != null) {
            timeZone = json.getString("time_zone");
        }
        if (json.getString("rk_access_token") != null) {
            rkAccessToken = json.getString("rk_access_token");
        }
        // Array values are appended to the lists set up in the field declarations. A JSON array
        // [3, 9] gives trainerIds [3, 9], and a null or missing array leaves the list empty for
        // the default-trainer step at the end.
        if (json.getJSONArray("trainer_ids") != null) {
            JSONArray array = json.getJSONArray("trainer_ids");
            for (int i = 0; i < array.size(); i++) {
                trainerIds.add(array.getLong(i));
            }
        }
        if (json.getJSONArray("badges") != null) {
            JSONArray array = json.getJSONArray("badges");
            for (int i = 0; i < array.size(); i++) {
                badges.add(array.getLong(i));
            }
        }
        // The check uses get() rather than getJSONArray(), and a fresh list replaces the declared
        // one before the entries are parsed into UserRepMax objects one by one.
        if (json.get("rep_maxes") != null) {
            repMaxes = new ArrayList<UserRepMax>();
            JSONArray array = json.getJSONArray("rep_maxes");
            for (int i = 0; i < array.size(); i++) {
                JSONObject o = array.getJSONObject(i);
                repMaxes.add(new UserRepMax(o));
            }
        }
        if (json.getBoolean("is_trainer") != null) {
            isTrainer = json.getBoolean("is_trainer");
        }
        if (json.getBoolean("premium") != null) {
            isPremium = json.getBoolean("premium");
        }
        if (json.getBoolean("uses_metric") != null) {
            usesMetric = json.getBoolean("uses_metric");
        }
        if (json.getBoolean("receive_newsletter") != null) {
            receiveNewsletter = json.getBoolean("receive_newsletter");
        }
        // The API sends Unix seconds, and DateTime wants milliseconds, so 1,500 seconds becomes
        // new DateTime(1,500,000).
        if (json.getLong("birthdate") != null) {
            Long seconds = json.getLong("birthdate");
            if (seconds != null) {
                birthdate = new DateTime((long)(seconds) * 1000L);
            }
        }
        if (json.getLong("created_at") != null) {
            Long seconds = json.getLong("created_at");
            if (seconds != null) {
                createdAt = new DateTime((long)(seconds) * 1000L);
            }
        }
        if (json.getLong("updated_at") != null) {
            Long seconds = json.getLong("updated_at");
            if (seconds != null) {
                updatedAt = new DateTime((long)(seconds) * 1000L);
            }
        }
        // A user with no trainer_ids gets the resource-configured default trainer, so trainerIds
        // is never empty after construction. hasAssignedTrainer() treats that lone default as "no
        // trainer".
        if (trainerIds.size() < 1) {
            Long defaultTrainerId = defaultTrainerId();
            trainerIds.add(defaultTrainerId);
        }
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLastBadgeId() {
        return lastBadgeId;
    }

    public Long getGymId() {
        return gymId;
    }

    public Long getRkId() {
        return rkId;
    }

    public Long getPrivacyLevel() {
        return privacyLevel;
    }

    public Long getRank() {
        return rank;
    }

    public Long getPoints() {
        return points;
    }

    public Long getNumWorkouts() {
        return numWorkouts;
    }

    public Long getTotalWeight() {
        return totalWeight;
    }

    public Long getTotalCardio() {
        return totalCardio;
    }

    public Long getTotalCalories() {
        return totalCalories;
    }

    public Long getWeight() {
        return weight;
    }

    public Long getHeight() {
        return height;
    }

    public Long getLevel() {
        return level;
    }

    public Long getPointsUntilNextLevel() {
        return pointsUntilNextLevel;
    }

    public Float getLevelCompletion() {
        return levelCompletion;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getWebBaseUrl() {
        return webBaseUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getRkAccessToken() {
        return rkAccessToken;
    }

    /**
     * Returns the live list, not a copy, so adding to or removing from it changes this User
     * directly.
     */
    public List<Long> getTrainerIds() {
        return trainerIds;
    }

    public List<Long> getBadges() {
        return badges;
    }

    public List<UserRepMax> getRepMaxes() {
        return repMaxes;
    }

    public Boolean getIsTrainer() {
        return isTrainer;
    }

    public Boolean getIsPremium() {
        return isPremium;
    }

    public Boolean getUsesMetric() {
        return usesMetric;
    }

    public Boolean getReceiveNewsletter() {
        return receiveNewsletter;
    }

    public DateTime getBirthdate() {
        return birthdate;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRkId(Long rkId) {
        this.rkId = rkId;
    }

    public void setPrivacyLevel(Long privacyLevel) {
        this.privacyLevel = privacyLevel;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setRkAccessToken(String rkAccessToken) {
        this.rkAccessToken = rkAccessToken;
    }

    public void setUsesMetric(Boolean usesMetric) {
        this.usesMetric = usesMetric;
    }

    public void setReceiveNewsletter(Boolean receiveNewsletter) {
        this.receiveNewsletter = receiveNewsletter;
    }

    public void setBirthdate(DateTime birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * The display name is built in order of preference: "first last" when both are set, whichever
     * one is set when only one is, and otherwise the nickname. For example, first "ann" with an
     * empty last name gives "ann", and both empty with nickname "ace" gives "ace". The separating
     * space is added only when both parts are non-empty.
     */
    public String getDisplayName() {
        String displayName = "";

        if (firstName.length() > 0) {
            displayName += firstName;
        }
        if (displayName.length() > 0 && lastName.length() > 0) {
            displayName += " ";
        }
        if (lastName.length() > 0) {
            displayName += lastName;
        }
        if (displayName.length() < 1 && nickname != null) {
            if (nickname.length() > 0) {
                displayName = nickname;
            }
        }

        return displayName;
    }

    /**
     * Initials come from the first and last whitespace-separated words of the display name,
     * upper-cased. "ann de lee" gives "AL", and the single word "ann" gives "A".
     */
    public String initials() {
        String[] names = getDisplayName().split("\\s+");
        // An empty display name splits into one empty string, not zero elements, so the names[0]
        // length check is what returns "" here and avoids calling substring on an empty word.
        if (names.length == 0 || names[0].length() == 0) {
            return "";
        } else {
            String firstInitial = names[0].substring(0, 1).toUpperCase();
            String lastInitial = names[names.length - 1].substring(0, 1).toUpperCase();

            if (names.length == 1) {
                return firstInitial;
            }

            return firstInitial + lastInitial;
        }
    }

    /**
     * The result is true only when the list holds something other than the single default trainer.
     * For example, [default] gives false, while [default, 7] and [7] give true.
     */
    public Boolean hasAssignedTrainer() {
        if (trainerIds.size() < 1) {
            return false;
        }

        Long defaultTrainerId = defaultTrainerId();
        if (trainerIds.size() == 1 && trainerIds.get(0).equals(defaultTrainerId)) {
            return false;
        }

        return true;
    }

    /**
     * Reads default_trainer_id from the app's integer resources through the Application singleton,
     * so the constructor and hasAssignedTrainer() both need that instance to exist already.
     */
    private Long defaultTrainerId() {
        int defaultTrainerId = Application.getInstance().getResources().getInteger(R.integer.default_trainer_id);
        return new Long(defaultTrainerId);
    }

    /**
     * privacyLevel is unboxed for the comparison, so only the value 0 counts as private, and every
     * other level, 1 or higher, returns false.
     */
    public Boolean isPrivate() {
        if (privacyLevel == 0L) {
            return true;
        } else {
            return false;
        }
    }

    // region Api Requests

    public static Promise index(Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {

        // The returned promise resolves with the ApiResponse itself, not the list. Callers read
        // the parsed List<User> through the response's getResult().
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("users", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONArray json = (JSONArray) response.getJson();
                    // The response body is cast straight to a JSONArray, and each element becomes
                    // a User through Api.jsonArrayToList.
                    List<User> users = Api.jsonArrayToList(json, User.class);
                    response.setResult(users);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise show(final Object idOrSlug, Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {

        // Resolves with the ApiResponse whose result is the parsed User and whose getJson() is the
        // raw object. login, register, update and refreshCurrent depend on both parts to store the
        // JSON and swap currentUser.
        final Deferred deferred = new DeferredObject();

        // A null params argument is replaced with an empty map before the request, which lets the
        // internal callers below pass null.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // idOrSlug is joined into the path by string concatenation, so a Long 42 and the string
        // "42" both request "users/42".
        String url = Api.getInstance().urlWithPath("users/" + idOrSlug, null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject json = (JSONObject) response.getJson();
                    User user = new User(json);
                    response.setResult(user);
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Starts one show() request per element, all in parallel, and combines them with jdeferred's
     * when(), which resolves after every request resolves and fails if any one fails.
     */
    public static Promise show(Set<Long> idsOrSlugs, Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {

        List<Promise> promises = new ArrayList<Promise>();
        // The loop variable is typed Object, so this call binds to the single-item show(Object,
        // ...) overload rather than back to this Set overload.
        for (Object idOrSlug: idsOrSlugs) {
            promises.add(User.show(idOrSlug, params, cachePolicy));
        }

        Promise promise = new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]));
        return promise;
    }

    /**
     * Sends a PUT with params, then re-fetches the same user with caching ignored. The promise
     * resolves with that fresh show() response, not with the PUT response, and rejects if either
     * step fails.
     */
    public static Promise update(final Long userId, Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("users/" + userId, null);
        Api.getInstance().put(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // HTTPCachePolicy.Ignore is passed so the follow-up read reflects the update,
                    // which the stored copy and currentUser then take on.
                    User.show(userId, null, Api.HTTPCachePolicy.Ignore).then(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // Stored data and currentUser are replaced only when the edited user
                            // is the signed-in one. Updating another user still resolves with that
                            // user's fresh data. The ids are compared as int values.
                            if (userId.intValue() == currentUser.userId.intValue()) {
                                Api.ApiResponse resolvedResponse = (Api.ApiResponse) result;
                                StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, (JSONObject) resolvedResponse.getJson());
                                currentUser = (User) resolvedResponse.getResult();
                                Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                            }
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            deferred.reject(result);
                        }
                    });
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Uploads a new profile image by the same PUT-then-re-fetch flow as the map-based update. The
     * difference is that the body is a multipart form built here and sent through Api.request.
     */
    public static Promise update(final Long userId, Bitmap image) {

        final Deferred deferred = new DeferredObject();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The Bitmap is encoded as PNG into memory. PNG is lossless, and Android ignores the
        // quality argument of 100 for that format.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        MediaType octetType = MediaType.parse("image/png");
        RequestBody body = RequestBody.create(octetType, byteArray);

        // The image goes in a single form part named "user[profile_image]" with the file name
        // "profile.png" and type image/png.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user[profile_image]", "profile.png", body)
                .build();

        String url = Api.getInstance().urlWithPath("users/" + userId, null);
        Request request = new Request.Builder()
                .url(url)
                .put(requestBody)
                .build();

        Api.getInstance().request(request, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    User.show(userId, null, Api.HTTPCachePolicy.Ignore).then(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            if (userId.intValue() == currentUser.userId.intValue()) {
                                Api.ApiResponse resolvedResponse = (Api.ApiResponse) result;
                                StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, (JSONObject) resolvedResponse.getJson());
                                currentUser = (User) resolvedResponse.getResult();
                                Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                            }
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            deferred.reject(result);
                        }
                    });
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Posts the credentials to sign_in, then fetches the full user record and makes it the
     * session. The promise resolves with that show() response and rejects if either request fails.
     */
    public static Promise login(final Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Api.getInstance().urlWithPath("users/sign_in", null);
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject json = (JSONObject) response.getJson();
                    // currentUser is set from the sign-in response before the follow-up fetch, so
                    // it already holds that data, including authToken, while the fetch runs. If
                    // the fetch fails, this partial user stays in memory but nothing is written to
                    // StaticPrefs.
                    currentUser = new User(json);
                    Long userId = json.getLong("id");
                    User.show(userId, null, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            Api.ApiResponse resolvedResponse = (Api.ApiResponse) result;

                            // A session counts as a Facebook login only when params carries a
                            // non-empty "fb_auth_token". A missing key or "" stores false.
                            String token = (String) params.get("fb_auth_token");
                            Boolean isFacebookLogin = false;
                            if (token != null) {
                                if (token.length() > 0) {
                                    isFacebookLogin = true;
                                }
                            }

                            // The stored JSON is written before currentUser is replaced and before
                            // the change event fires, so listeners and later currentUser() calls
                            // see matching data.
                            StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, (JSONObject) resolvedResponse.getJson());
                            StaticPrefs.putBoolean(SERVICES_USER_CURRENT_FACEBOOK_KEY, isFacebookLogin);
                            currentUser = (User) resolvedResponse.getResult();
                            // Once the user is known, the crash reporter is tagged with the user
                            // id, push registration is checked, Resource.run() is started and
                            // listeners are notified.
                            FirebaseCrashlytics.getInstance().setUserId(currentUser.getUserId() + "");
                            PushUtils.checkPushRegistration();
                            Resource.getInstance().run();
                            Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            deferred.reject(rejection);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * Creates the account with a POST to users, then follows the same re-fetch and session steps
     * as login, except that the Facebook flag is always stored as false.
     */
    public static Promise register(final Map<String, Object> params) {

        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Api.getInstance().urlWithPath("users", null);
        Api.getInstance().post(url, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject json = (JSONObject) response.getJson();
                    currentUser = new User(json);
                    Long userId = json.getLong("id");
                    User.show(userId, null, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            Api.ApiResponse resolvedResponse = (Api.ApiResponse) result;
                            StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, (JSONObject) resolvedResponse.getJson());
                            StaticPrefs.putBoolean(SERVICES_USER_CURRENT_FACEBOOK_KEY, false);
                            currentUser = (User) resolvedResponse.getResult();
                            FirebaseCrashlytics.getInstance().setUserId(currentUser.getUserId() + "");
                            PushUtils.checkPushRegistration();
                            Resource.getInstance().run();
                            Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                            deferred.resolve(result);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            deferred.reject(rejection);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * Asks the server to start a trial. The promise resolves with the raw response whatever
     * "success" holds, and rejects only on a request error.
     */
    public static Promise trial() {

        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Api.getInstance().urlWithPath("users/start_trial", null);
        Api.getInstance().post(url, null, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    JSONObject json = (JSONObject) response.getJson();
                    // Only success == 1 changes local state. In that case the stored JSON has
                    // "premium" set to 1 and the in-memory flag is flipped directly, with no
                    // re-fetch of the user.
                    int success = json.getInteger("success").intValue();
                    if (success == 1) {
                        JSONObject userJson = (JSONObject) StaticPrefs.getJson(SERVICES_USER_CURRENT_KEY);
                        userJson.put("premium", 1);
                        StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, userJson);
                        currentUser.isPremium = true;
                        Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                    }
                    // Callers must read "success" from the response themselves to tell a refused
                    // trial from a granted one, because both reach this resolve.
                    deferred.resolve(response);
                }
            }
        });

        return promise;
    }

    /**
     * Posts the email address to the password endpoint and passes the ApiResponse or the error
     * through unchanged.
     */
    public static Promise recover(String email) {

        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Api.getInstance().urlWithPath("users/password", null);


        // The body is a fastjson JSONObject with the single key "email", not the Map used by the
        // other POST calls.
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("email", email);

        Api.getInstance().post(url, jsonParams, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    deferred.resolve(response);
                }
            }
        });

        return promise;
    }

    /**
     * Issues only the DELETE request and resolves with its response. It leaves currentUser and the
     * stored prefs unchanged.
     */
    public static Promise delete(Long userId) {

        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        String url = Api.getInstance().urlWithPath("users/" + userId, null);
        Api.getInstance().delete(url, null, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    deferred.resolve(response);
                }
            }
        });

        return promise;
    }

    /**
     * Re-reads the signed-in user from the server, bypassing the cache, and resolves with null
     * either way. Data reaches callers through currentUser and the change event, not through the
     * promise value.
     */
    public static Promise refreshCurrent() {

        // currentUser() may rebuild the user from stored data first. When nothing is found, an
        // already-resolved promise is returned and no request is made.
        if (User.currentUser() == null) {
            Deferred deferred = new DeferredObject();
            deferred.resolve(null);
            return deferred.promise();

        } else {
            // The DonePipe stores the fresh JSON, replaces currentUser and notifies listeners,
            // then swaps the result for null. A failed show() still rejects the returned promise.
            return show(currentUser.getUserId(), null, Api.HTTPCachePolicy.Ignore).then(new DonePipe() {
                @Override
                public Promise pipeDone(Object result) {
                    Api.ApiResponse resolvedResponse = (Api.ApiResponse) result;
                    StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, (JSONObject) resolvedResponse.getJson());
                    currentUser = (User) resolvedResponse.getResult();
                    Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
                    Deferred deferred = new DeferredObject();
                    deferred.resolve(null);
                    return deferred.promise();
                }
            });
        }
    }

    /**
     * Ends the session locally, with no server call. It drops the in-memory and stored user,
     * clears the crash reporter id, logs out of Facebook, resets the Resource, Debug, Cache and
     * UserPlan caches and deregisters push.
     */
    public static void logout() {
        User.currentUser = null;
        StaticPrefs.remove(SERVICES_USER_CURRENT_KEY);
        StaticPrefs.remove(SERVICES_USER_CURRENT_FACEBOOK_KEY);
        FirebaseCrashlytics.getInstance().setUserId("");
        LoginManager.getInstance().logOut();
        Resource.getInstance().reset();
        Debug.getInstance().reset();
        Cache.getInstance().reset();
        UserPlan.resetCaches();
        PushUtils.deregister();
        // The change event fires last, so listeners already see currentUser as null and the stores
        // as cleared.
        Messenger.getInstance().trigger(SERVICES_USER_DATA_CHANGED);
    }

    // endregion

    public static User currentUser() {
        // Lookup order is memory, then the stored JSON in StaticPrefs, then the HTTP cache entry
        // for the id held by UserInfoCache. The first hit is kept in currentUser, and null is
        // returned when all three miss.
        if (User.currentUser != null) {
            return User.currentUser;
        }

        // Both sources are read before either is checked, so the UserInfoCache id is fetched even
        // when the stored JSON is enough.
        JSONObject json = (JSONObject) StaticPrefs.getJson(SERVICES_USER_CURRENT_KEY);
        long id = UserInfoCache.getSharedInstance().getData().getId();

        if (json != null) {
            User.currentUser = new User(json);
        } else if (id > 0) {
            String url = Api.getInstance().urlWithPath("users/" + id, null);
            json = (JSONObject) Cache.getInstance().getJson(url);
            if (json != null) {
                User.currentUser = new User(json);
                // A user found in the HTTP cache is also written to StaticPrefs, so the next cold
                // start takes the stored-JSON path.
                StaticPrefs.putJson(SERVICES_USER_CURRENT_KEY, json);
            }
        }

        return User.currentUser;
    }

    /**
     * Collects only the fields that have setters, under the same keys the constructor reads, as
     * the body for an update. Any field set to null is left out by addToDictionary.
     */
    public JSONObject submissionJson() {
        JSONObject d = new JSONObject();

        addToDictionary(d, "rk_id", rkId);
        addToDictionary(d, "privacy_level", privacyLevel);
        addToDictionary(d, "first_name", firstName);
        addToDictionary(d, "last_name", lastName);
        addToDictionary(d, "nickname", nickname);
        addToDictionary(d, "gender", gender);
        addToDictionary(d, "zip_code", zipCode);
        addToDictionary(d, "about_me", aboutMe);
        addToDictionary(d, "time_zone", timeZone);
        addToDictionary(d, "rk_access_token", rkAccessToken);
        addToDictionary(d, "uses_metric", usesMetric);
        addToDictionary(d, "receive_newsletter", receiveNewsletter);
        // birthdate goes back to Unix seconds by integer division, dropping leftover milliseconds.
        // For example, 1,500,999 ms is sent as 1500.
        addToDictionary(d, "birthdate", birthdate.getMillis() / 1000);

        return d;
    }

    /**
     * Skipping null values keeps a key absent rather than sending it as null.
     */
    private void addToDictionary(JSONObject dictionary, String key, Object value) {
        if (value != null) {
            dictionary.put(key, value);
        }
    }

    /**
     * Makes a deep copy by serializing this User to a byte array and reading it back, so the
     * lists, the rep maxes and the dates in the copy are separate objects from the original's.
     */
    @Override
    public User clone() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (User) ois.readObject();
        } catch(Exception e) {
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
            // Any serialization error is logged under an empty tag, and null is returned instead
            // of a copy, so callers must handle null.
            return null;
        }
    }

}
