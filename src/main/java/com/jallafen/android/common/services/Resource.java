/*
 * Keeps a local cache of API responses and images filled for the logged-in user by running a fixed
 * chain of stages: seed the cache from a bundled asset, then the account, sync, user and image
 * stages. Each network stage builds a set of URLs and saves it in StaticPrefs with its stage type,
 * so a run that stops early resumes that stage. It then takes URLs one at a time at random,
 * through the API client or Picasso. Each API response is stored in Cache and passed to a
 * path-specific processor that can queue follow-up URLs. A failed stage rejects the chain and
 * schedules a retry with a doubling delay. A running flag stops runs from overlapping, and a
 * regained connection starts a new run.
 */
package com.jallafen.android.common.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryDataSource;
import com.jallafen.android.common.fragments.groups.GroupsHomeDataSource;
import com.jallafen.android.common.fragments.groups.MyGroupsDataSource;
import com.jallafen.android.common.fragments.plans.PlanDataSource;
import com.jallafen.android.common.fragments.plans.PlansAllDataSource;
import com.jallafen.android.common.fragments.plans.PlansHomeDataSource;
import com.jallafen.android.common.fragments.plans.UserPlansDataSource;
import com.jallafen.android.common.fragments.workouts.ScheduledWorkoutsDataSource;
import com.jallafen.android.common.fragments.workouts.UserWorkoutDataSource;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.AsyncImageView;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * One shared instance does all the work; recursive steps and retries call back through
 * getInstance(), so they act on the same flag, handler and delay.
 */
public class Resource implements NetworkReceiver.InternetConnectionChangedListener{
    /**
     * Event name sent through Messenger once every line of the seed asset has been stored in the
     * cache.
     */
    public static final String SERVICES_RESOURCE_SEED_FINISHED = "services::resource::seed::finished";
    /**
     * StaticPrefs key for the JSON array of URLs still pending in the current stage. It is
     * rewritten after each URL is handled, so it reflects progress if the process stops.
     */
    public static final String RESOURCE_URL_LIST = "RESOURCE_URL_LIST";
    /**
     * StaticPrefs key naming which stage owns the pending list. Each stage resolves at once when
     * another stage's type is stored here, which skips the earlier stages when a run resumes.
     */
    public static final String RESOURCE_URL_LIST_TYPE = "RESOURCE_URL_LIST_TYPE";

    public static final String RESOURCE_URL_LIST_TYPE_ACCOUNT_RESOURCES = "RESOURCE_URL_LIST_TYPE_ACCOUNT_RESOURCES";
    public static final String RESOURCE_URL_LIST_TYPE_SYNC_RESOURCES = "RESOURCE_URL_LIST_TYPE_SYNC_RESOURCES";
    public static final String RESOURCE_URL_LIST_TYPE_USER_RESOURCES = "RESOURCE_URL_LIST_TYPE_USER_RESOURCES";
    public static final String RESOURCE_URL_LIST_TYPE_IMAGE_RESOURCES = "RESOURCE_URL_LIST_TYPE_IMAGE_RESOURCES";

    /**
     * These three keys decide what the stages skip or fetch: a seeded time above zero skips
     * seeding, an augmented time below one refetches all account lists, and a synced time below
     * one asks sync for an initial load.
     */
    public static final String RESOURCE_SEEDED_TIMESTAMP_DELETEME = "RESOURCE_SEEDED_TIMESTAMP";
    public static final String RESOURCE_AUGMENTED_TIMESTAMP_DELETEME = "RESOURCE_AUGMENTED_TIMESTAMP";
    public static final String RESOURCE_SYNCED_TIMESTAMP_DELETEME = "RESOURCE_SYNCED_TIMESTAMP";

    /**
     * Completion times written by each stage once its URL set drains; reset clears them with the
     * other keys.
     */
    public static final String RESOURCE_SEED_RESOURCES_TIMESTAMP = "RESOURCE_SEED_RESOURCES_TIMESTAMP";
    public static final String RESOURCE_ACCOUNT_RESOURCES_TIMESTAMP = "RESOURCE_ACCOUNT_RESOURCES_TIMESTAMP";
    public static final String RESOURCE_SYNC_RESOURCES_TIMESTAMP = "RESOURCE_SYNC_RESOURCES_TIMESTAMP";
    public static final String RESOURCE_USER_RESOURCES_TIMESTAMP = "RESOURCE_USER_RESOURCES_TIMESTAMP";
    public static final String RESOURCE_IMAGE_RESOURCES_TIMESTAMP = "RESOURCE_IMAGE_RESOURCES_TIMESTAMP";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Resource instance;
    private static final String TAG = "Resource";

    /**
     * Set when a chain starts and cleared when it settles; run() returns early while it is true,
     * so a reconnect or retry during a run does nothing.
     */
    private boolean isRunning;
    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the instance.
     * Seed lines, URL fetches and retries are all posted to that thread.
     */
    private Handler handler = new Handler();
    /**
     * Wait in milliseconds before the next retry. It doubles on each failure before being used, so
     * the first retry waits 10000, then 20000, and so on.
     */
    private Long retryDelay = 5000L;

    /**
     * Synchronized so that concurrent first calls build only one instance; the first call also
     * registers the listener and starts a run.
     */
    public static synchronized Resource getInstance() {
        if (Resource.instance == null) {
            Resource.instance = new Resource();
            Log.i(TAG, "Resource");
        }

        return Resource.instance;
    }

    /**
     * Private so that instances come only from getInstance; listener registration happens once
     * because the constructor runs once.
     */
    private Resource() {
        NetworkReceiver sharedNetworkReceiver = NetworkReceiver.getSharedReceiver();
        sharedNetworkReceiver.addInternetConnectionChangedListener(this);

        // Does nothing if no user is logged in yet; a later connection change or explicit run()
        // call starts the chain then.
        run();
    }

    public void run() {
        // Every network stage reads the current user's id or refuses to load without one, so
        // nothing starts while logged out.
        if(User.currentUser() == null) {
            return;
        }

        if(isRunning) {
            return;
        }

        // Set before the chain is built. Each stage may finish on a later handler pass or a
        // network callback, so the flag covers the whole asynchronous chain.
        isRunning = true;

        // Each pipe starts the next stage only after the previous one resolves. A rejection skips
        // the rest and goes straight to the fail callback.
        seedResources().then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return loadAccountResources();
            }
        }).then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return loadSyncResources();
            }
        }).then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return loadUserResources();
            }
        }).then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return loadImageResources();
            }
        }).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // A full successful pass puts the backoff back to its starting value for the next
                // failure.
                retryDelay = 5000L;

                Log.i(TAG, "done");
                Debug.getInstance().add(Debug.Level.info, TAG, "done");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                // Doubling is capped at AlarmManager.INTERVAL_HOUR (3600000 ms). From 5000 the
                // tenth straight failure would give 5120000, so the delay stays at one hour from
                // then on.
                retryDelay = Math.min(retryDelay * 2, AlarmManager.INTERVAL_HOUR);

                // Every rejection in these stages passes a Throwable (IOException, Exception or
                // Throwable), so this cast holds for the values this class produces.
                Throwable throwable = (Throwable)result;

                Log.e(TAG, "" + throwable.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(throwable));

                Debug.getInstance().add(Debug.Level.error, TAG, "" + throwable.getMessage());
                Debug.getInstance().add(Debug.Level.error, TAG, "" + Log.getStackTraceString(throwable));

                // The retry goes through run(), so it is dropped if the user has logged out by
                // then or if another run has already started.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Resource.getInstance().run();
                    }
                }, retryDelay);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after either outcome. Without it, run() would return early forever after
                // the first chain.
                isRunning = false;
            }
        });
    }

    /**
     * Cancels every queued or running call on the client used for resource loading. It also
     * deletes the cached groups and plans lists and all stored progress, so the next run reseeds,
     * refetches all account lists and asks sync for an initial load.
     */
    public void reset()  {
        Api api = Api.getInstance();
        // Cancelling makes pending OkHttp callbacks fail, which rejects the active stage and sends
        // the chain to its retry path.
        api.patientClient.dispatcher().cancelAll();

        Cache cache = Cache.getInstance();

        // The same parameter builders as the screens and the account and user stages, so the
        // removed cache keys match the URLs those requests stored.
        Map<String, Object> groupsParams = GroupsHomeDataSource.apiParamsGroups();
        Map<String, Object> myGroupsParams = MyGroupsDataSource.apiParamsGroups();
        Map<String, Object> plansHomeParams = PlansHomeDataSource.apiParamsPlans();
        Map<String, Object> plansAllParams = PlansAllDataSource.apiParamsPlans();

        String groupsUrl = Api.getInstance().urlWithPath("groups", groupsParams);
        String myGroupsUrl = Api.getInstance().urlWithPath("groups", myGroupsParams);
        String plansHomeUrl = Api.getInstance().urlWithPath("workout-plans", plansHomeParams);
        String plansAllUrl = Api.getInstance().urlWithPath("workout-plans", plansAllParams);

        cache.remove(groupsUrl);
        cache.remove(myGroupsUrl);
        cache.remove(plansHomeUrl);
        cache.remove(plansAllUrl);

        // Dropping the pending list and its type means the next run builds every stage's URL set
        // again instead of resuming.
        StaticPrefs.remove(RESOURCE_URL_LIST);
        StaticPrefs.remove(RESOURCE_URL_LIST_TYPE);

        StaticPrefs.remove(RESOURCE_SEEDED_TIMESTAMP_DELETEME);
        StaticPrefs.remove(RESOURCE_AUGMENTED_TIMESTAMP_DELETEME);
        StaticPrefs.remove(RESOURCE_SYNCED_TIMESTAMP_DELETEME);

        StaticPrefs.remove(RESOURCE_SEED_RESOURCES_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_ACCOUNT_RESOURCES_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_SYNC_RESOURCES_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_USER_RESOURCES_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_IMAGE_RESOURCES_TIMESTAMP);
    }

    /**
     * Resolves at once if seeding already finished. Otherwise it caches every line of the seed
     * asset and then records the asset's timestamp. Any failure to open or read the asset rejects
     * the promise, which stops the whole chain.
     */
    private Promise seedResources() {
        final Deferred deferred = new DeferredObject<>();

        // A stored value above zero means seeding finished before. A stored zero, which
        // readSeedTimestamp returns when the first line cannot be parsed, makes the next run seed
        // again.
        Long timestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP_DELETEME, 0L);
        if(timestamp > 0L) {
            Log.i(TAG, "resources seeded on " + timestamp + ", skipping");
            Debug.getInstance().add(Debug.Level.info, TAG, "resources seeded on " + timestamp + ", skipping");


            deferred.resolve(null);

            return deferred.promise();
        }

        try {
            Application application = Application.getInstance();
            AssetManager assetManager = application.getAssets();

            // The asset is opened a second time in readSeedTimestamp; this reader only serves the
            // cache lines after the header.
            InputStream input = assetManager.open("seed.txt");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            // the first line holds the seed timestamp
            reader.readLine();

            // Lines are read and cached one per handler pass, so the promise settles on a later
            // pass, not inside this call.
            Promise promise = readSeedLines(reader);

            promise.done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    // The timestamp is written only after every line is cached. A failure halfway
                    // leaves the key at zero, so the next run starts seeding again from the first
                    // line.
                    Long timestamp = Resource.this.readSeedTimestamp();

                    StaticPrefs.putLong(RESOURCE_SEEDED_TIMESTAMP_DELETEME, timestamp);
                    // The same value goes into both keys; only the first one is read when deciding
                    // whether to skip seeding.
                    StaticPrefs.putLong(RESOURCE_SEED_RESOURCES_TIMESTAMP, timestamp);

                    deferred.resolve(null);
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    Throwable throwable = (Throwable)result;

                    deferred.reject(throwable);
                }
            });
        }
        catch(Throwable t) {
            // Any throwable while opening the asset or reading its header lands here and rejects
            // the stage with a wrapped cause.
            Log.e(TAG, "" + t.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(t));

            Throwable throwable = new Throwable("Failed to seed: seed file not found", t);

            deferred.reject(throwable);

            return deferred.promise();
        }

        return deferred.promise();
    }

    /**
     * Builds the account stage set: the two plan lists, the exercise summary list and muscle
     * groups. On first use it takes all four; later it takes only those missing from the cache. A
     * resumed list is used instead when one was saved for this stage.
     */
    private Promise loadAccountResources() {
        final Deferred deferred = new DeferredObject<>();

        // Both values are read every time. Only a stored type equal to this stage's type, together
        // with a non-null list, triggers a resume.
        List resumeUrlList = (List)StaticPrefs.getJson(RESOURCE_URL_LIST);
        String resumeUrlListType = StaticPrefs.getString(RESOURCE_URL_LIST_TYPE, null);

        // Another stage owns the pending list, so this stage resolves at once without touching it.
        if(resumeUrlListType != null && !resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_ACCOUNT_RESOURCES)) {
            deferred.resolve(null);

            return deferred.promise();
        }

        Set<String> urls = new HashSet<String>();

        // The saved list already holds the URLs left over, including follow-ups found before the
        // stop, so nothing is recomputed.
        if(resumeUrlListType != null && resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_ACCOUNT_RESOURCES) && resumeUrlList != null) {
            urls = new HashSet<String>(resumeUrlList);
        }
        else {
            Map<String, Object> plansHomeParams = PlansHomeDataSource.apiParamsPlans();
            Map<String, Object> plansAllParams = PlansAllDataSource.apiParamsPlans();
            // These parameters must match the ones used in the image stage and in processSyncData,
            // since they all build the same cache key for the exercise summary list.
            Map<String, Object> exercisesParams = new HashMap<String, Object>(){{
                put("summary", "true");
                put("fetch_all", "true");
            }};

            Api api = Api.getInstance();

            String plansHomeUrl = api.urlWithPath("workout-plans", plansHomeParams);
            String plansAllUrl = api.urlWithPath("workout-plans", plansAllParams);
            String exercisesUrl = api.urlWithPath("exercises", exercisesParams);
            String muscleGroupsUrl = api.urlWithPath("muscle_groups", null);

            Cache cache = Cache.getInstance();

            // Example: with a stored value of zero all four URLs are queued. With a nonzero value
            // and only the exercises list missing from the cache, just that one URL is queued.
            Long augmentedTimestamp = StaticPrefs.getLong(RESOURCE_AUGMENTED_TIMESTAMP_DELETEME, 0L);

            if(augmentedTimestamp < 1L || !cache.contains(plansHomeUrl)) {
                urls.add(plansHomeUrl);
            }

            if(augmentedTimestamp < 1L || !cache.contains(plansAllUrl)) {
                urls.add(plansAllUrl);
            }

            if(augmentedTimestamp < 1L || !cache.contains(exercisesUrl)) {
                urls.add(exercisesUrl);
            }

            if(augmentedTimestamp < 1L || !cache.contains(muscleGroupsUrl)) {
                urls.add(muscleGroupsUrl);
            }

            // The list and its type are saved before any request, so a stop during loading resumes
            // this stage with this set.
            StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));
            StaticPrefs.putString(RESOURCE_URL_LIST_TYPE, RESOURCE_URL_LIST_TYPE_ACCOUNT_RESOURCES);
        }

        // The set is handed over and changed by the loader as URLs are taken, skipped, requeued or
        // added as follow-ups.
        this.loadApiResources(urls).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // Clearing the type lets the next stage build its own list instead of resolving as
                // if another stage were still pending.
                StaticPrefs.remove(RESOURCE_URL_LIST);
                StaticPrefs.remove(RESOURCE_URL_LIST_TYPE);

                Long timestamp = System.currentTimeMillis();

                StaticPrefs.putLong(RESOURCE_AUGMENTED_TIMESTAMP_DELETEME, timestamp);
                StaticPrefs.putLong(RESOURCE_ACCOUNT_RESOURCES_TIMESTAMP, timestamp);

                deferred.resolve(null);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                deferred.reject(result);
            }
        });

        return deferred.promise();
    }

    /**
     * Queues a single sync URL whose response lists changed exercise, plan and workout ids.
     * processSyncData turns those ids into refetches.
     */
    private Promise loadSyncResources() {
        final Deferred deferred = new DeferredObject<>();

        List resumeUrlList = (List)StaticPrefs.getJson(RESOURCE_URL_LIST);
        String resumeUrlListType = StaticPrefs.getString(RESOURCE_URL_LIST_TYPE, null);

        // Same resume gate as the account stage: a pending list owned by another stage makes this
        // stage a no-op.
        if(resumeUrlListType != null && !resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_SYNC_RESOURCES)) {
            deferred.resolve(null);

            return deferred.promise();
        }

        Set<String> urls = new HashSet<String>();

        if(resumeUrlListType != null && resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_SYNC_RESOURCES) && resumeUrlList != null) {
            urls = new HashSet<String>(resumeUrlList);
        }
        else
        {
            Long seededAt, syncedAt;

            // Both values are in milliseconds: the seed asset's timestamp and the time the last
            // sync stage finished.
            seededAt = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP_DELETEME, 0L);
            syncedAt = StaticPrefs.getLong(RESOURCE_SYNCED_TIMESTAMP_DELETEME, 0L);

            Map<String, Object> params = new HashMap<>();
            // With no finished sync yet, the request is marked initial and dated from the seed.
            // After that, it is dated from the last sync.
            if(syncedAt < 1L) {
                params.put("initial", "1");
            }
            else {
                seededAt = syncedAt;
            }

            // Sent in seconds. For example, a stored value of 90000 ms becomes 90.
            params.put("if-modified-since", seededAt / 1000L);

            // A single URL, but each follow-up it produces joins the same set and is handled
            // before the stage resolves.
            urls.add(Api.getInstance().urlWithPath("sync", params));

            StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));
            StaticPrefs.putString(RESOURCE_URL_LIST_TYPE, RESOURCE_URL_LIST_TYPE_SYNC_RESOURCES);
        }

        // Completion time is taken after the whole set drains, so the next if-modified-since value
        // is later than this run's request time.
        this.loadApiResources(urls).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                StaticPrefs.remove(RESOURCE_URL_LIST);
                StaticPrefs.remove(RESOURCE_URL_LIST_TYPE);

                Long timestamp = System.currentTimeMillis();

                StaticPrefs.putLong(RESOURCE_SYNCED_TIMESTAMP_DELETEME, timestamp);
                StaticPrefs.putLong(RESOURCE_SYNC_RESOURCES_TIMESTAMP, timestamp);

                deferred.resolve(null);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                deferred.reject(result);
            }
        });

        return deferred.promise();
    }

    /**
     * Builds the user stage set from the current user's id and today's date. It always queues the
     * same nine URLs (fewer if two build the same string), whether cached or not, so lists that
     * change for the user are refreshed on each run.
     */
    private Promise loadUserResources() {
        final Deferred deferred = new DeferredObject<>();

        List resumeUrlList = (List)StaticPrefs.getJson(RESOURCE_URL_LIST);
        String resumeUrlListType = StaticPrefs.getString(RESOURCE_URL_LIST_TYPE, null);

        // Skips the stage when the pending list belongs to another stage.
        if(resumeUrlListType != null && !resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_USER_RESOURCES)) {
            deferred.resolve(null);

            return deferred.promise();
        }

        Set<String> urls = new HashSet<String>();

        if(resumeUrlListType != null && resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_USER_RESOURCES) && resumeUrlList != null) {
            urls = new HashSet<String>(resumeUrlList);
        }
        else {
            Map<String, Object> userPlansParams = UserPlansDataSource.apiParamsUserPlans();
            // run() and the loader both check for a user, but the user could log out between
            // stages, and this line would then fail on a null user.
            Long currentUserUserId = User.currentUser().getUserId();

            Map<String, Object> userWorkoutParams = new HashMap<String, Object>(){{
                put("per", 30);
                put("user_id", currentUserUserId);
            }};
            Map<String, Object> workoutsParams = new HashMap<String, Object>(){{
                put("type", "workout");
                put("fetch_all", "true");
            }};
            Map<String, Object> workoutExercisesParams = new HashMap<String, Object>(){{
                put("per", 50);
                put("q[s]", "workout_workout_date desc");
            }};
            Map<String, Object> exercisesParams = new HashMap<String, Object>(){{
                put("type", "exercise");
                put("fetch_all", "true");
            }};
            Map<String, Object> groupsParams = GroupsHomeDataSource.apiParamsGroups();
            Map<String, Object> myGroups = MyGroupsDataSource.apiParamsGroups();

            // One instant feeds both calendar requests, so the day strip and the scheduled
            // workouts ask for the same day.
            DateTime dayStartAt = DateTime.now();
            Map<String, Object> dayStripParams = DashboardDayStripView.apiParamsEventsForDate(dayStartAt);
            Map<String, Object> scheduledWorkoutsParams = ScheduledWorkoutsDataSource.apiParamsEventsForUser(currentUserUserId, dayStartAt);

            Api api = Api.getInstance();

            String userPlansUrl = api.urlWithPath("user_plans", userPlansParams);
            String userWorkoutsUrl = api.urlWithPath("workouts", userWorkoutParams);
            String workoutsUrl = api.urlWithPath("favorites", workoutsParams);

            String userWorkoutExercisesUrl = api.urlWithPath("users/" + currentUserUserId + "/workout_exercises", workoutExercisesParams);
            String exercisesUrl = api.urlWithPath("favorites", exercisesParams);

            String groupsUrl = api.urlWithPath("groups", groupsParams);
            String myGroupsUrl = api.urlWithPath("groups", myGroups);

            String dayStripUrl = api.urlWithPath("calendar", dayStripParams);
            String scheduledWorkoutsUrl = api.urlWithPath("calendar", scheduledWorkoutsParams);


            // No cache check here, unlike the account stage; every run refetches these nine.
            urls.add(userPlansUrl);
            urls.add(userWorkoutsUrl);
            urls.add(workoutsUrl);

            urls.add(userWorkoutExercisesUrl);
            urls.add(exercisesUrl);


            urls.add(groupsUrl);
            urls.add(myGroupsUrl);
            urls.add(dayStripUrl);

            urls.add(scheduledWorkoutsUrl);

            // Saved before loading so that a stop mid-stage resumes with this set and its
            // follow-ups.
            StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));
            StaticPrefs.putString(RESOURCE_URL_LIST_TYPE, RESOURCE_URL_LIST_TYPE_USER_RESOURCES);
        }

        // API loader, not image loader: these are JSON endpoints whose responses pass through the
        // path processors.
        this.loadApiResources(urls).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                StaticPrefs.remove(RESOURCE_URL_LIST);
                StaticPrefs.remove(RESOURCE_URL_LIST_TYPE);

                StaticPrefs.putLong(RESOURCE_USER_RESOURCES_TIMESTAMP, System.currentTimeMillis());

                deferred.resolve(null);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                deferred.reject(result);
            }
        });

        return deferred.promise();
    }

    /**
     * Collects image URLs from the cached exercise summary list and both plan lists, skipping
     * empty values and images AsyncImageView already holds. It then downloads each through
     * Picasso.
     */
    private Promise loadImageResources() {
        final Deferred deferred = new DeferredObject<>();

        List resumeUrlList = (List)StaticPrefs.getJson(RESOURCE_URL_LIST);
        String resumeUrlListType = StaticPrefs.getString(RESOURCE_URL_LIST_TYPE, null);

        // Same resume gate: a pending list owned by another stage resolves this stage at once.
        if(resumeUrlListType != null && !resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_IMAGE_RESOURCES)) {
            deferred.resolve(null);

            return deferred.promise();
        }

        Set<String> urls = new HashSet<String>();

        if(resumeUrlListType != null && resumeUrlListType.equals(RESOURCE_URL_LIST_TYPE_IMAGE_RESOURCES) && resumeUrlList != null) {
            urls = new HashSet<String>(resumeUrlList);
        }
        else {
            Cache cache = Cache.getInstance();

            Map<String, Object> exercisesParams = new HashMap<String, Object>(){{
                put("summary", "true");
                put("fetch_all", "true");
            }};

            Api api = Api.getInstance();

            // Expects the exercise summary list under this exact key. The account stage fetches it
            // when it is missing or on first use, and sync refetches it when exercises change.
            JSONArray exercisesData = (JSONArray)cache.getJson(api.urlWithPath("exercises", exercisesParams));
            for(int i = 0; i < exercisesData.size(); i++) {
                JSONObject exerciseData = exercisesData.getJSONObject(i);
                String exerciseThumbnail = exerciseData.getString("thumbnail");

                // StringUtils.isNotEmpty treats null and "" alike, so exercises without a
                // thumbnail are skipped.
                if(StringUtils.isNotEmpty(exerciseThumbnail) && !AsyncImageView.isCached(exerciseThumbnail)) {
                    urls.add(exerciseThumbnail);
                }
            }

            // Both plan lists are read the same way; a URL present in both is queued once because
            // the set drops duplicates.
            Map<String, Object> plansHomeParams = PlansHomeDataSource.apiParamsPlans();
            JSONArray plansHomeData = (JSONArray)cache.getJson(api.urlWithPath("workout-plans", plansHomeParams));
            for(int i = 0; i < plansHomeData.size(); i++) {
                JSONObject planData = plansHomeData.getJSONObject(i);

                String smallPlanImage = planData.getString("ios_small_plan_image");

                if(StringUtils.isNotEmpty(smallPlanImage) && !AsyncImageView.isCached(smallPlanImage)) {
                    urls.add(smallPlanImage);
                }

                String largePlanImage = planData.getString("ios_large_plan_image");

                if(StringUtils.isNotEmpty(largePlanImage) && !AsyncImageView.isCached(largePlanImage)) {
                    urls.add(largePlanImage);
                }
            }

            Map<String, Object> plansAllParams = PlansAllDataSource.apiParamsPlans();
            JSONArray plansAllData = (JSONArray)cache.getJson(api.urlWithPath("workout-plans", plansAllParams));
            for(int i = 0; i < plansAllData.size(); i++) {
                JSONObject planData = plansAllData.getJSONObject(i);

                String smallPlanImage = planData.getString("ios_small_plan_image");

                if(StringUtils.isNotEmpty(smallPlanImage) && !AsyncImageView.isCached(smallPlanImage)) {
                    urls.add(smallPlanImage);
                }

                String largePlanImage = planData.getString("ios_large_plan_image");

                if(StringUtils.isNotEmpty(largePlanImage) && !AsyncImageView.isCached(largePlanImage)) {
                    urls.add(largePlanImage);
                }
            }

            // Saved before downloads start, like the other stages, so a resume reuses this list.
            StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));
            StaticPrefs.putString(RESOURCE_URL_LIST_TYPE, RESOURCE_URL_LIST_TYPE_IMAGE_RESOURCES);
        }

        // Overload taking the set: downloads through Picasso, not the API client, and runs no path
        // processors.
        this.loadImageResources(urls).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                StaticPrefs.remove(RESOURCE_URL_LIST);
                StaticPrefs.remove(RESOURCE_URL_LIST_TYPE);

                StaticPrefs.putLong(RESOURCE_IMAGE_RESOURCES_TIMESTAMP, System.currentTimeMillis());

                deferred.resolve(null);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                deferred.reject(result);
            }
        });

        return deferred.promise();
    }

    /**
     * Opens the seed asset again and parses only its first line as a Long. Any failure (a missing
     * asset, an empty file or a non-numeric header) is logged and gives 0.
     */
    private Long readSeedTimestamp() {
        Long timestamp = 0L;

        try {
            Application application = Application.getInstance();
            AssetManager assetManager = application.getAssets();

            InputStream input = assetManager.open("seed.txt");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String firstLine;
            firstLine = reader.readLine();

            // A null first line, from an empty asset, makes this constructor throw, which the
            // catch below turns into a result of 0.
            timestamp = new Long(firstLine);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return timestamp;
    }

    /**
     * Wraps the recursive reader in a promise. The deferred is resolved or rejected by
     * readSeedLine on a later handler pass.
     */
    private Promise readSeedLines(final BufferedReader reader) {
        final Deferred deferred = new DeferredObject<>();
        readSeedLine(reader, deferred);

        return deferred.promise();
    }

    /**
     * Reads one line on the calling thread and posts its parsing and caching 10 ms later. The
     * posted task then calls back here for the next line, so the file is processed one line per
     * handler pass.
     */
    private void readSeedLine(final BufferedReader reader, final Deferred deferred) {
        try {
            final String line = reader.readLine();

            // End of file: listeners are told seeding finished before the promise resolves, so
            // they run before the stage records its timestamp.
            if(line == null) {
                Messenger.getInstance().trigger(SERVICES_RESOURCE_SEED_FINISHED);
                deferred.resolve(null);
                return;
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Pattern pattern = Pattern.compile("^([^ ]+)? ([^ ]+)? (.+)$");
                    Matcher matcher = pattern.matcher(line);
                    // One line in the wrong format rejects the stage and stops reading. Lines
                    // already cached stay cached, and the next run starts again from the top.
                    if (!matcher.find()) {
                        Throwable throwable = new Throwable("Failed to read seed line: unexpected format");

                        deferred.reject(throwable);

                        return;
                    }

                    String url = matcher.group(2);
                    String json = matcher.group(3);

                    Cache cache = Cache.getInstance();

                    Log.i(TAG, "seed resources " + url);
                    Debug.getInstance().add(Debug.Level.info, TAG, "seed resources " + url);

                    Map<String, Serializable> userInfo = new HashMap<>();
                    userInfo.put("url", url);

                    // Stored as a raw string under the URL key, the same key the API loader later
                    // uses, so a fetched response replaces the seeded one.
                    cache.putString(url, json, userInfo);

                    // Recursing only after the line is stored keeps the reader's position and the
                    // cache writes in order.
                    readSeedLine(reader, deferred);
                }
            }, 10);
        }
        catch(IOException e) {
            // A read error ends seeding at this line and rejects the stage.
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));

            Throwable throwable = new Throwable("Failed to seed: file read error", e);

            deferred.reject(throwable);
        }
    }

    /**
     * Wraps the recursive API loader in a promise that settles once the shared set is empty or a
     * URL fails.
     */
    private Promise loadApiResources(final Set<String> urls) {
        final Deferred deferred = new DeferredObject<>();
        loadApiResources(urls, deferred);

        return deferred.promise();
    }

    /**
     * Handles one URL per call and calls itself again after each success or skip until the set is
     * empty. The login and connectivity checks run again before every URL, so logging out or
     * losing the network mid-stage rejects at the next step.
     */
    private void loadApiResources(final Set<String> urls, final Deferred deferred) {
        // Empty input resolves at once, so a stage with nothing to fetch still completes and
        // records its timestamp.
        if(urls.size() < 1) {
            deferred.resolve(null);
            return;
        }

        if(User.currentUser() == null) {
            Throwable throwable = new Throwable("Refusing to load API resource: not logged in");

            deferred.reject(throwable);

            return;
        }

        if(!isConnected()) {
            Throwable throwable = new Throwable("Failed to load API resource: no internet connection");

            deferred.reject(throwable);

            return;
        }

        // Posted with a 1 ms delay, so each step runs on the handler's thread as its own pass,
        // even when the previous step finished on an OkHttp callback thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A random member is taken each time, so URLs are not fetched in the order they
                // were added.
                Random random = new Random();
                int rand = random.nextInt(urls.size());
                final String urlString = (String)urls.toArray()[rand];

                // The URL is removed before the request. Every failure path below adds it back so
                // the in-memory set still holds it for a retry.
                urls.remove(urlString);

                Log.i(TAG, "load API resource " + urlString);
                Debug.getInstance().add(Debug.Level.info, TAG, "load API resource " + urlString);

                Request request = new Request.Builder().url(urlString).get().build();

                Api api = Api.getInstance();

                // patientClient is the same client whose calls reset() cancels, so a reset turns
                // an in-flight request into the failure path here.
                api.patientClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // The saved list was last written before this URL was taken, so it still
                        // holds the URL for a resume as well.
                        urls.add(urlString);

                        deferred.reject(e);
                    }

                    @Override
                    public void onResponse(Call call, final Response httpResponse) {

                        try {
                            // The body is read as text before the status is checked, so every
                            // response body is consumed.
                            String data = httpResponse.body().string();
                            // Text that is not JSON makes the parser throw; the catch below then
                            // requeues the URL and rejects the stage.
                            JSON jsonData = (data == null ? null : (JSON) JSON.parse(data));
                            Exception error = null;

                            Integer code = httpResponse.code();

                            // Client errors drop the URL without caching anything. The saved list
                            // is updated first, so a resume will not retry it either. For example,
                            // a 404 moves on to the next URL.
                            if(code  >= 400 && code <= 499) {
                                // client errors are skipped instead of retried
                                StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));

                                Resource.getInstance().loadApiResources(urls, deferred);

                                return;
                            }
                            else if(jsonData == null || code < 200 || code > 299) {
                                // Covers 1xx, 3xx, 5xx and bodies that parse to null. These are
                                // requeued and fail the stage, so the run is retried with backoff.
                                error = new Exception("Failed to load API resource: unknown error");
                            }

                            if(error != null) {
                                urls.add(urlString);

                                deferred.reject(error);

                                return;
                            }

                            Cache cache = Cache.getInstance();

                            Map<String, Serializable> userInfo = new HashMap<>();
                            userInfo.put("url", urlString);

                            // Stored before processing. The processors skip URLs already in the
                            // cache, so a response that links back to its own URL does not queue
                            // it again.
                            cache.putJson(urlString, jsonData, userInfo);

                            // Only the URL path is matched below; the query string plays no part
                            // in choosing a processor.
                            URI uri = URI.create(urlString);

                            Collection<String> newUrls = new HashSet<>();

                            // Branch order matters because plain substring checks are used: the
                            // single-item form with a trailing slash is tested before its list
                            // form. For example, ".../exercises/42" takes the first branch and
                            // ".../exercises" the second.
                            if(uri.getPath().contains("/exercises/")) {

                                /*
                                 * Single exercise
                                 */

                                // do nothing
                            }
                            else if(uri.getPath().contains("/exercises")) {

                                /*
                                 * Exercise list
                                 */

                                Collection<String> processed = processExercisesData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/workout_exercises/")) {

                                /*
                                 * Single workout exercise
                                 */

                                // do nothing

                            }
                            else if(uri.getPath().contains("/workout_exercises")) {

                                /*
                                 * Workout exercise list
                                 */

                                Collection<String> processed = processWorkoutExercisesData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/workouts/")) {

                                /*
                                 * Single workout
                                 */

                                Collection<String> processed = processWorkoutData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/workouts")) {

                                /*
                                 * Workout list
                                 */

                                Collection<String> processed = processWorkoutsData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/plan_workouts/")) {

                                /*
                                 * Single plan workout
                                 */

                                Collection<String> processed = processPlanWorkoutData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/plan_workouts") || uri.getPath().contains("/user_plans/")) {

                                /*
                                 * Nothing to process
                                 */

                                // do nothing
                            }
                            else if(uri.getPath().contains("/user_plans")) {

                                /*
                                 * User plan list
                                 */

                                Collection<String> processed = processUserPlansData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/workout-plans/")) {
                                Collection<String> processed = processWorkoutPlanData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/workout-plans")) {
                                Collection<String> processed = processWorkoutPlansData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/favorites")) {
                                Collection<String> processed = processFavoritesData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/calendar")) {
                                Collection<String> processed = processCalendarData(jsonData);

                                newUrls.addAll(processed);
                            }
                            else if(uri.getPath().contains("/sync")) {
                                Collection<String> processed = processSyncData(jsonData);

                                newUrls.addAll(processed);
                            }

                            // Follow-ups join the same set the caller owns, so the stage resolves
                            // only after they are fetched too; duplicates collapse in the set.
                            urls.addAll(newUrls);

                            // Saved after this URL was removed and its follow-ups added, so a
                            // resume skips it but still fetches what it led to.
                            StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));

                            // Continues through the singleton with the same set and deferred; the
                            // next step is posted again with its own checks.
                            Resource.getInstance().loadApiResources(urls, deferred);
                        }
                        catch(Exception e) {
                            // Any exception from processing, including a cast when the JSON shape
                            // is not what the processor expects, puts the URL back and fails the
                            // stage after the response was already cached.
                            urls.add(urlString);

                            deferred.reject(e);
                        }
                    }
                });

            }
        }, 1);
    }

    /**
     * Wraps the recursive image loader in a promise that settles once the set is empty or a
     * download fails.
     */
    private Promise loadImageResources(final Set<String> urls) {
        final Deferred deferred = new DeferredObject<>();
        loadImageResources(urls, deferred);

        return deferred.promise();
    }

    /**
     * Takes one random image URL per handler pass and fetches it through Picasso, then calls
     * itself again from the callback. It uses the same empty, login and connectivity checks as the
     * API loader.
     */
    private void loadImageResources(final Set<String> urls, final Deferred deferred) {
        // An empty set resolves at once, so a run with every image cached still completes the
        // chain.
        if(urls.size() < 1) {
            deferred.resolve(null);
            return;
        }

        if(User.currentUser() == null) {
            Throwable throwable = new Throwable("Refusing to load image resource: not logged in");

            deferred.reject(throwable);

            return;
        }

        if(!isConnected()) {
            Throwable throwable = new Throwable("Failed to load image resource: no internet connection");

            deferred.reject(throwable);

            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Random random = new Random();
                int rand = random.nextInt(urls.size());
                // The URL is removed before the download and added back only on failures that
                // carry no positive code.
                final String url = (String)urls.toArray()[rand];

                urls.remove(url);

                Log.i(TAG, "load image resource " + url);
                Debug.getInstance().add(Debug.Level.info, TAG, "load image resource " + url);

                // NetworkPolicy.NO_CACHE skips reading Picasso's disk cache, and the memory
                // policies keep the bitmap out of the memory cache. fetch() loads without a target
                // and reports through the callback.
                AsyncImageView.getPicasso()
                       .load(url)
                       .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                       .networkPolicy(NetworkPolicy.NO_CACHE)
                       .fetch(new com.squareup.picasso.Callback() {
                           @Override
                           public void onSuccess() {
                               // The saved list, now without this URL, is written only on success.
                               // On error it still holds the URL from the previous write.
                               StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));

                               Resource.getInstance().loadImageResources(urls, deferred);
                           }

                           @Override
                           public void onError(Exception e) {
                               try {
                                   // errors carrying an HTTP response code are skipped instead of retried
                                   Field f;
                                   // getDeclaredField looks only at the exception's own class, not
                                   // its superclasses. An exception without this field throws here
                                   // and falls through to requeue and reject.
                                   f = e.getClass().getDeclaredField("code");
                                   f.setAccessible(true);

                                   Integer value = (Integer)f.get(e);

                                   // Example: an exception whose code field is 404 drops the URL
                                   // and continues. A code of 0 or less requeues it and fails the
                                   // stage.
                                   if(value > 0) {

                                       StaticPrefs.putJson(RESOURCE_URL_LIST, new JSONArray(new ArrayList<String>(urls)));

                                       Resource.getInstance().loadImageResources(urls, deferred);

                                       return;
                                   }
                               }
                               catch(Exception ignored) {}

                               // Reached on any error without a positive code, including one where
                               // reading the field failed.
                               urls.add(url);

                               deferred.reject(e);
                           }
                       });
            }
        }, 1);
    }

    /**
     * Expects an array of exercise summaries and queues the detail URL for each id not yet cached.
     */
    private Collection<String> processExercisesData(JSON jsonData) {
        Collection<String> urls = new HashSet<>();
        Cache cache = Cache.getInstance();

        JSONArray data = (JSONArray) jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject exercise = data.getJSONObject(i);
            Long exerciseId = exercise.getLong("id");

            String exercisePath = "exercises/" + exerciseId;
            String urlString = Api.getInstance().urlWithPath(exercisePath, null);
            // The detail URL is built with no parameters, the same way the other processors build
            // it, so cache checks and fetches use the same key.
            if(!cache.contains(urlString)) {
                urls.add(urlString);
            }
        }

        return urls;
    }

    /**
     * Expects an array of workout exercises. For each it queues the full workout, the user's
     * history for that exercise and the exercise detail, skipping any already cached.
     */
    private Collection<String> processWorkoutExercisesData(JSON jsonData) {
        Long currentUserUserId = User.currentUser().getUserId();
        Cache cache = Cache.getInstance();

        Collection<String> urls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject workoutExercise = data.getJSONObject(i);
            // Together with processWorkoutData, this can loop from history to workout to history
            // again; the cache checks end the loop once those URLs are stored.
            Long workoutId = workoutExercise.getLong("workout_id");
            Map<String, Object> workoutParams = new HashMap<String, Object>(){{
                put("all_fields", "true");
            }};

            String workoutPath = "workouts/" + workoutId;
            String workoutUrl = Api.getInstance().urlWithPath(workoutPath, workoutParams);

            Long exerciseId = workoutExercise.getLong("exercise_id");
            Map<String, Object> exerciseHistoryParams = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);

            String exerciseHistoryPath = "users/" + currentUserUserId + "/workout_exercises";
            String exercisePath = "exercises/" + exerciseId;

            String exerciseUrl = Api.getInstance().urlWithPath(exercisePath, null);
            String exerciseHistoryUrl = Api.getInstance().urlWithPath(exerciseHistoryPath, exerciseHistoryParams);

            // Each of the three URLs is checked on its own, so only the missing ones are queued.
            if(!cache.contains(workoutUrl)) {
                urls.add(workoutUrl);
            }

            if(!cache.contains(exerciseHistoryUrl)) {
                urls.add(exerciseHistoryUrl);
            }

            if(!cache.contains(exerciseUrl)) {
                urls.add(exerciseUrl);
            }
        }

        return urls;
    }

    /**
     * Expects a workout object whose blocks list exercises. It queues the user's history URL for
     * each exercise not already cached.
     */
    private Collection<String> processWorkoutData(JSON jsonData) {
        Long currentUserUserId = User.currentUser().getUserId();
        Cache cache = Cache.getInstance();

        Collection<String> urls = new HashSet<>();

        JSONObject data = (JSONObject)jsonData;

        // Unlike processPlanWorkoutData, a missing blocks array is not replaced with an empty one,
        // so it throws and fails the stage.
        JSONArray blocks = data.getJSONArray("blocks");

        for(int i = 0; i < blocks.size(); i++) {
            JSONObject block = blocks.getJSONObject(i);

            JSONArray exerciseSummaries = block.getJSONArray("exercises");

            for(int n = 0; n < exerciseSummaries.size(); n++) {
                JSONObject exerciseSummary = exerciseSummaries.getJSONObject(n);
                Long exerciseId = exerciseSummary.getLong("exercise_id");
                Map<String, Object> exerciseHistoryParams = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);

                String exerciseHistoryPath = "users/" + currentUserUserId + "/workout_exercises";

                String exerciseHistoryUrl = Api.getInstance().urlWithPath(exerciseHistoryPath, exerciseHistoryParams);

                if(!cache.contains(exerciseHistoryUrl)) {
                    urls.add(exerciseHistoryUrl);
                }
            }
        }

        return urls;
    }

    /**
     * Expects an array of workouts and queues the full-field detail URL for each id not yet
     * cached.
     */
    private Collection<String> processWorkoutsData(JSON jsonData) {
        Cache cache = Cache.getInstance();

        Collection<String> urls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject workout = data.getJSONObject(i);
            Long workoutId = workout.getLong("id");

            Map<String, Object> workoutParams = new HashMap<String, Object>(){{
                put("all_fields", "true");
            }};

            String workoutPath = "workouts/" + workoutId;
            String workoutUrl = Api.getInstance().urlWithPath(workoutPath, workoutParams);
            if(!cache.contains(workoutUrl)) {
                urls.add(workoutUrl);
            }
        }

        return urls;
    }

    /**
     * Same as processWorkoutData, but reads a plan workout and treats a missing blocks array as
     * empty.
     */
    private Collection<String> processPlanWorkoutData(JSON jsonData) {
        Long currentUserUserId = User.currentUser().getUserId();
        Cache cache = Cache.getInstance();
        Collection<String> urls = new HashSet<>();

        JSONObject data = (JSONObject)jsonData;

        JSONArray blocks = data.getJSONArray("blocks");
        // With no blocks, the method returns an empty set and the plan workout adds nothing.
        if(blocks == null) {
            blocks = new JSONArray();
        }

        for(int i = 0; i < blocks.size(); i++) {
            JSONObject block = blocks.getJSONObject(i);

            JSONArray exerciseSummaries = block.getJSONArray("exercises");

            for(int n = 0; n < exerciseSummaries.size(); n++) {
                JSONObject exerciseSummary = exerciseSummaries.getJSONObject(n);
                Long exerciseId = exerciseSummary.getLong("exercise_id");
                Map<String, Object> exerciseHistoryParams = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);

                String exerciseHistoryPath = "users/" + currentUserUserId + "/workout_exercises";

                String exerciseHistoryUrl = Api.getInstance().urlWithPath(exerciseHistoryPath, exerciseHistoryParams);

                if(!cache.contains(exerciseHistoryUrl)) {
                    urls.add(exerciseHistoryUrl);
                }
            }
        }

        return urls;
    }

    /**
     * Expects an array of user plans and queues the summary URL of each plan by its
     * workout_plan_id, skipping cached ones.
     */
    private Collection<String> processUserPlansData(JSON jsonData) {
        Cache cache = Cache.getInstance();
        Collection<String> urls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject userPlan = data.getJSONObject(i);
            Long workoutPlanId = userPlan.getLong("workout_plan_id");

            Map<String, Object> planSummaryParams = PlanDataSource.apiParamsPlanSummary();

            String planPath = "workout-plans/" + workoutPlanId;

            String planUrl = Api.getInstance().urlWithPath(planPath, planSummaryParams);

            if(!cache.contains(planUrl)) {
                urls.add(planUrl);
            }
        }

        return urls;
    }

    /**
     * Expects a plan object with a workouts array. For each plan workout that has blocks, it
     * queues the plan workout's own URL and the history URL of every exercise in those blocks,
     * skipping cached ones.
     */
    private Collection<String> processWorkoutPlanData(JSON jsonData) {
        Long currentUserUserId = User.currentUser().getUserId();

        Cache cache = Cache.getInstance();
        Collection<String> newUrls = new HashSet<>();

        JSONObject data = (JSONObject)jsonData;
        JSONArray planWorkouts = data.getJSONArray("workouts");
        if(planWorkouts == null) {
            planWorkouts = new JSONArray();
        }

        for(int i = 0; i < planWorkouts.size(); i++) {
            JSONObject planWorkout = planWorkouts.getJSONObject(i);

            JSONArray blocks = planWorkout.getJSONArray("blocks");

            // Plan workouts without blocks add nothing: neither their own URL nor any history is
            // queued.
            if(blocks == null || blocks.size() < 1) {
                continue;
            }

            Long planWorkoutId = planWorkout.getLong("id");

            String planWorkoutPath = "plan_workouts/" + planWorkoutId;
            String planWorkoutUrl = Api.getInstance().urlWithPath(planWorkoutPath, null);

            // A fetched plan workout is handled by processPlanWorkoutData, which builds the same
            // history URLs again; the set and the cache checks keep them from being queued twice.
            if(!cache.contains(planWorkoutUrl)) {
                newUrls.add(planWorkoutUrl);
            }

            // A block without an exercises array is treated as empty, so it queues nothing.
            for(int b = 0; b < blocks.size(); b++) {
                JSONObject block = blocks.getJSONObject(b);
                JSONArray exerciseSummaries = block.getJSONArray("exercises");

                if(exerciseSummaries == null) {
                    exerciseSummaries = new JSONArray();
                }

                for(int n = 0; n < exerciseSummaries.size(); n++) {
                    JSONObject exerciseSummary = exerciseSummaries.getJSONObject(n);
                    Long exerciseId = exerciseSummary.getLong("exercise_id");
                    Map<String, Object> exerciseHistoryParams = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);

                    String exerciseHistoryPath = "users/" + currentUserUserId + "/workout_exercises";

                    String exerciseHistoryUrl = Api.getInstance().urlWithPath(exerciseHistoryPath, exerciseHistoryParams);

                    if(!cache.contains(exerciseHistoryUrl)) {
                        newUrls.add(exerciseHistoryUrl);
                    }
                }
            }

        }

        return newUrls;
    }

    /**
     * Expects an array of plans and queues each plan's summary URL by its id, skipping cached
     * ones; used for both plan lists.
     */
    private Collection<String> processWorkoutPlansData(JSON jsonData) {
        Cache cache = Cache.getInstance();
        Collection<String> urls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject userFavorite = data.getJSONObject(i);
            Long workoutId = userFavorite.getLong("id");

            Map<String, Object> workoutPlanParams = PlanDataSource.apiParamsPlanSummary();

            String workoutPlanPath = "workout-plans/" + workoutId;

            String workoutPlanUrl = Api.getInstance().urlWithPath(workoutPlanPath, workoutPlanParams);
            if(!cache.contains(workoutPlanUrl)) {
                urls.add(workoutPlanUrl);
            }
        }

        return urls;
    }

    /**
     * Expects an array of favorites. Workouts queue their full-field detail, and exercises queue
     * the user's history and the exercise detail; other types add nothing.
     */
    private Collection<String> processFavoritesData(JSON jsonData) {
        Long currentUserUserId = User.currentUser().getUserId();

        Cache cache = Cache.getInstance();
        Collection<String> newUrls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject favorite = data.getJSONObject(i);
            Long favoriteableId = favorite.getLong("favoriteable_id");
            String favoriteableType = favorite.getString("favoriteable_type");

            // Type names are matched exactly, so a different spelling or case is ignored.
            if(favoriteableType.equals("Workout")) {
                Map<String, Object> workoutParams = new HashMap<String, Object>(){{
                    put("all_fields", "true");
                }};

                String workoutPath = "workouts/" + favoriteableId;
                String workoutUrl = Api.getInstance().urlWithPath(workoutPath, workoutParams);

                if(!cache.contains(workoutUrl)) {
                    newUrls.add(workoutUrl);
                }
            }
            else if(favoriteableType.equals("Exercise")) {
                Map<String, Object> exerciseHistoryParams = ExerciseHistoryDataSource.apiParamsExerciseHistory(favoriteableId);

                String exerciseHistoryPath = "users/" + currentUserUserId + "/workout_exercises";
                String exercisePath = "exercises/" + favoriteableId;

                String exerciseHistoryUrl = Api.getInstance().urlWithPath(exerciseHistoryPath, exerciseHistoryParams);
                String exerciseUrl = Api.getInstance().urlWithPath(exercisePath, null);

                if(!cache.contains(exerciseHistoryUrl)) {
                    newUrls.add(exerciseHistoryUrl);
                }

                if(!cache.contains(exerciseUrl)) {
                    newUrls.add(exerciseUrl);
                }
            }
        }

        return newUrls;
    }

    /**
     * Expects an array of calendar events. A "workout" event queues a plan workout, and a
     * "logged-workout" event queues the user's workout with that screen's parameters. Cached URLs
     * and other types are skipped.
     */
    private Collection<String> processCalendarData(JSON jsonData) {
        Cache cache = Cache.getInstance();
        Collection<String> urls = new HashSet<>();

        JSONArray data = (JSONArray)jsonData;

        for(int i = 0; i < data.size(); i++) {
            JSONObject event = data.getJSONObject(i);
            Long objectId = event.getLong("object_id");
            String objectType = event.getString("object_type");

            // The two checks are independent ifs, but one event has one type, so at most one URL
            // is added per event.
            if(objectType.equals("workout")) {
                String planWorkoutPath = "plan_workouts/" + objectId;
                String planWorkoutUrl = Api.getInstance().urlWithPath(planWorkoutPath, null);
                if(!cache.contains(planWorkoutUrl)) {
                    urls.add(planWorkoutUrl);
                }
            }

            // The parameters come from UserWorkoutDataSource, so this key matches what that screen
            // loads, not the all_fields workout URL other processors build.
            if(objectType.equals("logged-workout")) {
                Map<String, Object> workoutParams = UserWorkoutDataSource.apiParamsWorkout();
                String workoutPath = "workouts/" + objectId;

                String workoutUrl = Api.getInstance().urlWithPath(workoutPath, workoutParams);
                if(!cache.contains(workoutUrl)) {
                    urls.add(workoutUrl);
                }
            }
        }

        return urls;
    }

    /**
     * Expects an object with arrays of changed exercise, plan and workout ids. It queues every
     * matching URL without a cache check, so items already cached are fetched again. For example,
     * {"exercises":[7],"plans":[],"workouts":[3]} queues the exercise summary list, exercises/7
     * and workouts/3 with all_fields.
     */
    private Collection<String> processSyncData(JSON jsonData) {
        Collection<String> urls = new HashSet<>();

        JSONObject data = (JSONObject)jsonData;

        JSONArray exercises = data.getJSONArray("exercises");
        // Any changed exercise also refreshes the summary list the account and image stages read.
        if(exercises.size() > 0) {
            Map<String, Object> exerciseParams = new HashMap<String, Object>(){{
                put("summary", "true");
                put("fetch_all", "true");
            }};

            String exercisePath = "exercises";
            String exerciseUrl = Api.getInstance().urlWithPath(exercisePath, exerciseParams);

            urls.add(exerciseUrl);
        }

        // The arrays hold bare ids, so each entry is read directly as a Long.
        for(int i = 0; i < exercises.size(); i++) {
            Long id = exercises.getLong(i);

            String path = "exercises/" + id;
            String urlString = Api.getInstance().urlWithPath(path, null);

            urls.add(urlString);
        }

        JSONArray plans = data.getJSONArray("plans");
        // Any changed plan refreshes both plan lists, with the same parameters the account stage
        // and reset use.
        if(plans.size() > 0) {
            Map<String, Object> plansHomeParams = PlansHomeDataSource.apiParamsPlans();
            Map<String, Object> plansAllParams = PlansAllDataSource.apiParamsPlans();

            Api api = Api.getInstance();

            String plansHomeUrl = api.urlWithPath("workout-plans", plansHomeParams);
            String plansAllUrl = api.urlWithPath("workout-plans", plansAllParams);

            urls.add(plansHomeUrl);
            urls.add(plansAllUrl);
        }

        // Plan details use the summary parameters, matching the URLs built by processUserPlansData
        // and processWorkoutPlansData.
        for(int i = 0; i < plans.size(); i++) {
            Long id = plans.getLong(i);

            String path = "workout-plans/" + id;
            String urlString = Api.getInstance().urlWithPath(path, PlanDataSource.apiParamsPlanSummary());

            urls.add(urlString);
        }

        // Unlike exercises and plans, changed workouts only queue their detail URLs; no workout
        // list is refreshed.
        JSONArray workouts = data.getJSONArray("workouts");

        for(int i = 0; i < workouts.size(); i++) {
            Long id = workouts.getLong(i);

            Map<String, Object> workoutParams = new HashMap<String, Object>(){{
                put("all_fields", "true");
            }};

            String path = "workouts/" + id;
            String urlString = Api.getInstance().urlWithPath(path, workoutParams);

            urls.add(urlString);
        }

        return urls;
    }

    /**
     * Checks the active network as ConnectivityManager reports it; the loaders call this before
     * every URL.
     */
    private boolean isConnected() {
        Application application = Application.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // No active network and a network that is present but not connected both count as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Called by the shared NetworkReceiver with which this instance registered in its constructor.
     */
    @Override
    public void internetConnectionChanged(boolean connected) {
        // Only regaining a connection starts a run; losing it is handled by the loaders' per-URL
        // connectivity check, which rejects the stage.
        if(connected) {
            run();
        }
    }
}
