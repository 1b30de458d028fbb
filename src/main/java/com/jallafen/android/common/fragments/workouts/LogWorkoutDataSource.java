/*
 * Loads what is needed to log one workout and turns it into sectioned list rows. It fetches a user
 * and the exercise favorites first, then either a plan workout, an existing user workout, or a
 * plan named by an in-progress form, followed by each exercise's latest history entry and the
 * exercise details. Requests chain through the process methods. The user response picks the plan
 * or user workout request, those responses request history for their exercise ids, history leads
 * to the exercise request, and that response builds or fills workoutForm before the rows are
 * rebuilt. Each request method skips the call while its own request is loading, and rows are built
 * only when canShowData allows. Afterwards replaceExerciseIndex, addExercises and removeExercise
 * edit the form in place and rebuild the rows, and static helpers keep an in-progress form and
 * flag in app-wide storage.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryDataSource;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.log.LogWorkoutExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;
import com.jallafen.android.common.views.workouts.LogWorkoutBlockHeaderView;
import com.lorretor.android.util.StringUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LogWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Request keys are distinct powers of two, one per request kind, passed to the inherited
     * loading, loaded and failed flag methods.
     */
    private static final int REQUEST_USER = 1;
    private static final int REQUEST_PLAN_WORKOUT = 2;
    private static final int REQUEST_USER_WORKOUT = 4;
    private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 8;
    private static final int REQUEST_EXERCISES = 16;
    private static final int REQUEST_FAVORITES = 32;

    protected Long userId;
    protected Long planWorkoutId;
    private PlanWorkout planWorkout;
    protected Long userWorkoutId;
    private UserWorkout userWorkout;
    protected User user;
    protected UserWorkoutFormObject workoutForm;
    /**
     * Latest history entry per exercise id; replaced whole by each history response and extended
     * by addExercises.
     */
    private Map<Long, UserWorkoutBlockExercise> exerciseHistory;
    /**
     * Exercise details keyed by exercise id; starts empty so lookups made before the first
     * response give null rather than throwing.
     */
    private Map<Long, Exercise> exercises;
    /**
     * Favorite exercises keyed by their favoriteable id; stays null until the favorites response
     * arrives, which keeps canShowData false until then.
     */
    private Map<Long, Favorite> favorites;
    /**
     * Set only by the first constructor; together with a loaded user workout it makes the form a
     * new copy dated to this day instead of an edit of that workout.
     */
    protected DateTime date;

    /**
     * Stores the form in the shared in-progress cache, where loadSavedUserWorkoutForm reads it
     * back and removeSavedInProgressUserWorkoutForm erases it.
     */
    public static void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
        InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
    }

    public static void removeSavedInProgressUserWorkoutForm() {
        InProgressWorkoutFormCache.getSharedInstance().erase();
    }

    public static UserWorkoutFormObject loadSavedUserWorkoutForm() {
        return InProgressWorkoutFormCache.getSharedInstance().getData();
    }

    /**
     * The flag lives in StaticPrefs under a fixed key; loadWorkoutInProgressFlag gives false when
     * it was never stored.
     */
    public static void saveWorkoutInProgress(Boolean wip) {
        StaticPrefs.putBoolean("WorkoutInProgressFlagKey", wip);
    }

    public static Boolean loadWorkoutInProgressFlag() {
        return StaticPrefs.getBool("WorkoutInProgressFlagKey", false);
    }

    public enum ObjectType {
        USER_WORKOUT,
        PLAN_WORKOUT
    }

    /**
     * Records which kind of id it was given and schedules requestData 10 ms later on a Handler for
     * the constructing thread's looper; with a null objectType neither id is set and nothing is
     * requested.
     */
    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userIdParam, DateTime dateParam, Long workoutObjectId, ObjectType objectType) {
        super(context, dataSourceDelegate, selectionDelegate);

        userId = userIdParam;
        date = dateParam;
        exercises = new HashMap<>();

        if (objectType == ObjectType.PLAN_WORKOUT) {
            planWorkoutId = workoutObjectId;


            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }
        else if (objectType == ObjectType.USER_WORKOUT) {
            userWorkoutId = workoutObjectId;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }
    }

    /**
     * Starts from an existing form, such as one returned by loadSavedUserWorkoutForm; the user id
     * comes from the form, and the form's plan workout id, if any, is requested once the user
     * loads.
     */
    public LogWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, final UserWorkoutFormObject workoutFormParam) {
        super(context, dataSourceDelegate, selectionDelegate);

        userId = workoutFormParam.getUserId();
        workoutForm = workoutFormParam;
        exercises = new HashMap<>();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 10);
    }

    public Map<Long, Exercise> getExercises() {
        return exercises;
    }

    public Map<Long, Favorite> getFavorites() {
        return favorites;
    }

    // Request Data

    @Override
    public void requestData() {
        // The user and favorites requests run side by side; every other request is chained off the
        // user response.
        requestUser();
        requestFavorites();
    }

    private void requestUser() {
        if (isLoading(REQUEST_USER)) return;

        setLoading(REQUEST_USER);
        clearLoaded(REQUEST_USER);
        clearFailed(REQUEST_USER);
        notifyDelegateRequestStarted("user");

        // Done callbacks run before the always callback, so REQUEST_USER is still marked loading
        // while processUserResponse starts the follow-up requests.
        User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                setLoaded(REQUEST_USER);
                Api.ApiResponse response = (Api.ApiResponse) o;
                User user = (User) response.getResult();
                processUserResponse(user);
                notifyDelegateDataUpdated("user");
            }       // done
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                // A failure only marks the request failed; processUserResponse is not reached, so
                // no further request starts from here.
                setFailed(REQUEST_USER);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_USER);
                notifyDelegateRequestResolved("user");
            }       // always
        });
    }
    private void requestFavorites () {
        if (isLoading(REQUEST_FAVORITES)) return;

        setLoading(REQUEST_FAVORITES);
        clearLoaded(REQUEST_FAVORITES);
        clearFailed(REQUEST_FAVORITES);
        notifyDelegateRequestStarted("favorites");

        Map<String, Object> params = new HashMap<>();
        // Asks only for favorites of type exercise, with fetch_all set.
        params.put("type", "exercise");
        params.put("fetch_all", true);
        Favorite.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                // Clears its loading flag before processing, so this request is no longer marked
                // loading when processFavoritesResponse triggers the view-model rebuild; the
                // always callback clears it again.
                clearLoading(REQUEST_FAVORITES);
                setLoaded(REQUEST_FAVORITES);

                Api.ApiResponse response = (Api.ApiResponse) o;
                List<Favorite> data = (List<Favorite>) response.getResult();

                processFavoritesResponse(data);
                notifyDelegateDataUpdated("favorites");
            }       // done
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_FAVORITES);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_FAVORITES);
                notifyDelegateRequestResolved("favorites");
            }       // always
        });
    }

    /**
     * Takes the id as a parameter because it can come from planWorkoutId, from the form, or from a
     * loaded user workout.
     */
    private void requestPlanWorkout (Long id) {
        if (isLoading(REQUEST_PLAN_WORKOUT)) return;

        setLoading(REQUEST_PLAN_WORKOUT);
        clearLoaded(REQUEST_PLAN_WORKOUT);
        clearFailed(REQUEST_PLAN_WORKOUT);
        notifyDelegateRequestStarted("planWorkout");

        // The response goes to processPlanWorkoutResponse, which uses user to recalculate weights;
        // each caller runs after the user response has set it.
        PlanWorkout.show(id, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                clearLoading(REQUEST_PLAN_WORKOUT);
                setLoaded(REQUEST_PLAN_WORKOUT);

                Api.ApiResponse response = (Api.ApiResponse) o;
                PlanWorkout data = (PlanWorkout) response.getResult();

                processPlanWorkoutResponse(data);
                notifyDelegateDataUpdated("planWorkout");
            }       // done
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_PLAN_WORKOUT);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_PLAN_WORKOUT);
                notifyDelegateRequestResolved("planWorkout");
            }       // always
        });
    }

    private void requestUserWorkout () {
        if (isLoading(REQUEST_USER_WORKOUT)) return;

        setLoading(REQUEST_USER_WORKOUT);
        clearLoaded(REQUEST_USER_WORKOUT);
        clearFailed(REQUEST_USER_WORKOUT);
        notifyDelegateRequestStarted("userWorkout");

        Map<String, Object> params = new HashMap<>();
        params.put("all_fields", true);
        UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                clearLoading(REQUEST_USER_WORKOUT);
                setLoaded(REQUEST_USER_WORKOUT);

                Api.ApiResponse response = (Api.ApiResponse) o;
                UserWorkout data = (UserWorkout) response.getResult();

                // Processing may also start a plan workout request when the user workout names
                // one.
                processUserWorkoutResponse(data);
                notifyDelegateDataUpdated("userWorkout");
            }       // done
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_USER_WORKOUT);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_USER_WORKOUT);
                notifyDelegateRequestResolved("userWorkout");
            }       // always
        });
    }

    /**
     * Fetches history with one request per exercise id and joins the lists; an empty id list skips
     * the network and processes null, which still leads on to requestExercises.
     */
    private void requestUserWorkoutBlockExercises (final List<Long> exercisesParam) {
        if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) return;

        // Checked after the loading guard, so an empty call made while a history request is in
        // flight is dropped as well.
        if (exercisesParam.size() < 1) {
            processUserWorkoutBlockExercisesResponse(exercisesParam, null);
            return;
        }

        // Promises are built before the flags are set; each uses the query from
        // ExerciseHistoryDataSource for one exercise id.
        List<Promise> promises = new ArrayList<>();
        for (Long exerciseId : exercisesParam) {
            Map<String, Object> params = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);
            promises.add(UserWorkoutBlockExercise.index(userId, params, Api.HTTPCachePolicy.XOR));
        }

        setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
        notifyDelegateRequestStarted("userWorkoutBlockExercises");

        DefaultDeferredManager manager = new DefaultDeferredManager();
        // when() resolves once every promise resolves and rejects as soon as any one rejects, so
        // one failed history request fails the batch and requestExercises is never reached.
        Promise multiplePromise = manager.when(promises.toArray(new Promise[promises.size()]));
        multiplePromise.done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                List<UserWorkoutBlockExercise> data = new ArrayList<>();
                // Lists are joined in the order the promises were given; with ids 5 and 9, all of
                // 5's entries come before 9's.
                for (OneResult oneResult : multipleResults) {
                    Api.ApiResponse response = (Api.ApiResponse) oneResult.getResult();
                    List<UserWorkoutBlockExercise> oneData = (List<UserWorkoutBlockExercise>) response.getResult();
                    data.addAll(oneData);
                }

                // As with favorites, the flag is cleared before processing so the chained
                // exercises request is not counted under this key.
                clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                processUserWorkoutBlockExercisesResponse(exercisesParam,data);
                notifyDelegateDataUpdated("userWorkoutBlockExercises");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                notifyDelegateRequestResolved("userWorkoutBlockExercises");
            }       // always
        });
    }

    /**
     * Same shape as the history fetch, with one show request per exercise; an empty id list
     * processes null, giving an empty map while still letting the form be built.
     */
    private void requestExercises (List<Long> exercisesParam) {
        if (isLoading(REQUEST_EXERCISES)) return;

        if (exercisesParam.size() < 1) {
            processExercisesResponse(null);
            return;
        }

        List<Promise> promises = new ArrayList<>();
        for (Long exerciseId : exercisesParam) {
            promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
        }

        setLoading(REQUEST_EXERCISES);
        clearLoaded(REQUEST_EXERCISES);
        clearFailed(REQUEST_EXERCISES);
        notifyDelegateRequestStarted("exercises");

        DefaultDeferredManager manager = new DefaultDeferredManager();
        Promise multiplePromise = manager.when(promises.toArray(new Promise[promises.size()]));
        multiplePromise.done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                // An exception while unpacking or processing is logged and reported instead of
                // propagating; if it happens before setLoaded the request is neither marked loaded
                // nor failed, and only the always callback clears its loading flag.
                try {
                    List<Exercise> data = new ArrayList<>();
                    for (OneResult oneResult : multipleResults) {
                        Api.ApiResponse response = (Api.ApiResponse) oneResult.getResult();
                        Exercise oneData = (Exercise) response.getResult();
                        data.add(oneData);
                    }

                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);

                    processExercisesResponse(data);
                    notifyDelegateDataUpdated("exercises");
                } catch (Exception ex) {
                    String stack = Log.getStackTraceString(ex);
                    Log.e("ScreenDataSourceAdapter", ex.getMessage());
                    Log.e("ScreenDataSourceAdapter", stack);
                    FirebaseCrashlytics.getInstance().log("" + ex.getMessage());
                    FirebaseCrashlytics.getInstance().log(stack);
                    // The recorded error carries only a fixed message; the real message and stack
                    // trace go to the two log calls above.
                    FirebaseCrashlytics.getInstance().recordException(new Error("ScreenDataSourceAdapter"));
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_EXERCISES);
            }       // fail
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_EXERCISES);
                notifyDelegateRequestResolved("exercises");
            }       // always
        });
    }

    // Process Data

    private void processUserResponse (User u) {
        // Picks the follow-up request in priority order: a plan workout id from the constructor,
        // then a user workout id, then a plan workout id stored in the form. Example: a form
        // restored with plan workout id 7 and no constructor ids requests plan workout 7.
        user = u;

        if (planWorkoutId != null) {
            requestPlanWorkout(planWorkoutId);
        }
        else if (userWorkoutId != null) {
            requestUserWorkout();
        }
        else {
            if (workoutForm != null && workoutForm.getPlanWorkoutId() != null) requestPlanWorkout(workoutForm.getPlanWorkoutId());
        }

        // A form's own exercises get their history fetched here; if a plan workout request was
        // started above, its response asks again for the combined ids, and that call returns early
        // while this one is still loading.
        if (workoutForm != null) requestUserWorkoutBlockExercises(workoutForm.allExerciseIds());
    }

    private void processFavoritesResponse (List<Favorite> favoritesParam) {
        // Replaced on each response; if two favorites share a favoriteable id, the later one in
        // the list wins.
        favorites = new HashMap<>();
        for (Favorite fave : favoritesParam) {
            favorites.put(fave.getFavoriteableId(), fave);
        }
        generateViewModel();
    }

    private void processPlanWorkoutResponse (PlanWorkout pw) {
        planWorkout = pw;
        // Relies on user having been set by the earlier user response.
        planWorkout.recalculateWeightNumbersForUser(user);
        // Ids from the plan and from an existing form are joined in a set, so each exercise is
        // fetched once; the set keeps no order.
        Set<Long> uniqueExerciseIds = new HashSet<>(planWorkout.allExerciseIds());
        if (workoutForm != null) uniqueExerciseIds.addAll(workoutForm.allExerciseIds());
        List<Long> uniqueExercises = new ArrayList<>(uniqueExerciseIds);
        requestUserWorkoutBlockExercises(uniqueExercises);
    }

    private void processUserWorkoutResponse (UserWorkout uw) {
        userWorkout = uw;
        // The user workout's plan workout is loaded alongside its history, and supplies the
        // instructions and scoring rows.
        if (userWorkout.getPlanWorkoutId() != null) requestPlanWorkout(userWorkout.getPlanWorkoutId());
        requestUserWorkoutBlockExercises(userWorkout.allExerciseIds());
    }

    /**
     * History is replaced, not merged, on every response; entries come newest first, so for each
     * exercise the newest one is kept.
     */
    private void processUserWorkoutBlockExercisesResponse (List<Long> exercisesParam, List<UserWorkoutBlockExercise> uwbes) {
        exerciseHistory = new HashMap<>();
        // uwbes is null only on the empty-id path, which leaves the history empty.
        if (uwbes != null) {
            for (UserWorkoutBlockExercise uwbe : uwbes) {
                if (!exerciseHistory.containsKey(uwbe.getExerciseId())) exerciseHistory.put(uwbe.getExerciseId(), uwbe);
            }
        }

        // Exercises are requested with the same ids as the history, so both maps cover the same
        // exercises.
        requestExercises(exercisesParam);
    }

    private void processExercisesResponse (List<Exercise> exercisesParam) {
        // Replaced, not merged, so entries added earlier by addExercises are dropped if this runs
        // again.
        exercises = new HashMap<>();
        if (exercisesParam != null) {
            for (Exercise exercise : exercisesParam) {
                exercises.put(exercise.getExerciseId(), exercise);
            }
        }

        // Chooses how the form is made: from the plan workout only when no user workout and no
        // form exist; a user workout with a date becomes a new copy with id 0, not favorite, and
        // both dates taken from date; without a date it is used as is; otherwise an existing form
        // only gets its exercise objects filled in. Example: a restored form for plan 3 keeps the
        // entries it already holds.
        if (planWorkout != null && userWorkout == null && workoutForm == null) {
            workoutForm = new UserWorkoutFormObject(planWorkout, exercisesParam, exerciseHistory, userId, date);
        }
        else if (userWorkout != null && date != null) {
            workoutForm = new UserWorkoutFormObject(userWorkout, exercisesParam, exerciseHistory);
            workoutForm.setUserWorkoutId(0L);
            workoutForm.setFavorite(false);
            workoutForm.populateWorkoutDateFromLocalDate(date);
            workoutForm.populateLoggedAtFromLocalDate(date);
        }
        else if (userWorkout != null) {
            workoutForm = new UserWorkoutFormObject(userWorkout, exercisesParam, exerciseHistory);
        }
        else if (workoutForm != null) {
            workoutForm.fillExercises(exercises);
        }

        // Runs after every branch, including when none applies and workoutForm stays null, in
        // which case canShowData stops the rows from being built.
        generateViewModel();
    }

    // List View Management

    @Override
    protected void generateViewModelDebounced() {
        // The guard also keeps workoutForm from being read while null, since the block loop below
        // uses it without a check.
        if (!canShowData()) return;

        sections = new ArrayList<>();

        // The optional plan rows come first, each in its own section with no header.
        if (planWorkout != null && StringUtils.stringNotNullOrEmpty(planWorkout.getInstructions())) {
            final List<Map<String, Object>> rows1 = new ArrayList<>();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows1);
            }});
            rows1.add(new HashMap<String, Object>() {{
                put("type", PlanWorkoutInstructionsCellView.class);
                put("instructions", planWorkout.getInstructions());
            }});
        }
        if (planWorkout != null && PlanWorkoutScoringCellView.shouldShow(planWorkout)) {
            final List<Map<String, Object>> rows1 = new ArrayList<>();
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows1);
            }});
            rows1.add(new HashMap<String, Object>() {{
                put("type", PlanWorkoutScoringCellView.class);
                put("planWorkout", planWorkout);
            }});
        }

        // One section per block, in form order; section indexes are shifted by the optional plan
        // sections, but row item ids use the block index i.
        for (int i=0; i < workoutForm.getBlocks().size(); i++) {
            UserWorkoutBlockForm block = workoutForm.getBlocks().get(i);

            final List<Map<String, Object>> rows = new ArrayList<>();
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", LogWorkoutBlockHeaderView.class);
                    put("expanded", true);
                    put("workoutBlockForm", block);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "toggle");
                        put("type", "section");
                        // Evaluated while the section map is being built, before sections.add
                        // runs, so it equals the index this section receives; with both plan
                        // sections shown, the first block's header value is 2.
                        put("value", "" + sections.size());
                    }});
                }});
                put("rows", rows);
            }});

            // An empty block still gets one plain ItemView row, so its section has at least one
            // row.
            if (block.getExercises().size() < 1) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ItemView.class);
                }});
            }

            for (int j = 0; j < block.getExercises().size(); j++) {
                UserWorkoutBlockExerciseForm exercise = block.getExercises().get(j);
                // Null when that exercise's details were never loaded, and the cell receives that
                // null.
                Exercise exerciseObj = exercises.get(exercise.getExerciseId());

                final UserWorkoutBlockForm block1 = block;
                final UserWorkoutBlockExerciseForm exercise1 = exercise;
                final Exercise exerciseObj1 = exerciseObj;
                // Block and exercise indexes within the form, such as 0:1 for the second exercise
                // of the first block; the tap and swipe actions carry this value so the same entry
                // can be reached through replaceExerciseIndex or removeExercise.
                final String itemId = i + ":" + j;

                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutExerciseCellView.class);
                    put("blockForm", block1);
                    put("exerciseForm", exercise1);
                    put("exercise", exerciseObj1);
                    put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "log");
                        put("type", "exercise");
                        put("value", itemId);
                    }});
                    put("swipe", new HashMap<String, Object>() {{
                        put("action", "delete");
                        put("type", "exercise");
                        put("value", itemId);
                    }});
                }});
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // Rows can be built only with the user, form and favorites present and no request of this
        // source still loading.
        Boolean can = user != null && workoutForm != null && favorites != null;
        can = can && !isLoading();
        return can;
    }

    /**
     * Swaps the exercise at the given position for one of its listed alternates and returns that
     * alternate's position in the list, or -1 with nothing changed when newExerciseId is not among
     * them. Example: alternates with ids 7 and 12 and newExerciseId 12 return 1.
     */
    public Integer replaceExerciseIndex (Integer blockIndex, Integer exerciseIndex, Long newExerciseId) {
        UserWorkoutBlockForm block = workoutForm.getBlocks().get(blockIndex);
        UserWorkoutBlockExerciseForm oldExercise = block.getExercises().get(exerciseIndex);
        for (int i = 0; i < oldExercise.getAllAlternateExercises().size(); i++) {
            AltExercise altExercise = oldExercise.getAllAlternateExercises().get(i);
            // Ids are compared as int values.
            if (altExercise.getExerciseId().intValue() != newExerciseId.intValue()) continue;

            // Taken from the loaded map, so it is null if that exercise was never fetched.
            Exercise exerciseObject = exercises.get(newExerciseId);
            UserWorkoutBlockExerciseForm exerciseForm = new UserWorkoutBlockExerciseForm(altExercise, exerciseObject, exerciseHistory);
            // The new form gets the old one's full alternate list, so the same alternates stay
            // available after the swap.
            exerciseForm.setAllAlternateExercises(oldExercise.getAllAlternateExercises());
            block.getExercises().set(exerciseIndex, exerciseForm);

            generateViewModel();
            return i;
        }
        return -1;
    }

    /**
     * Ids arrive as strings and are parsed with Long.valueOf, so a non-numeric entry makes this
     * call throw NumberFormatException.
     */
    public Promise addExercises(final List<String> exerciseIdsParam) {
        // An empty list changes nothing and returns a promise that resolves with null 100 ms later
        // on a Handler.
        if (exerciseIdsParam.size() < 1) {

            final Deferred deferred = new DeferredObject();
            Promise promise = deferred.promise();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    deferred.resolve(null);
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 100);
            return promise;
        }

        List<Promise> promises = new ArrayList<>();
        for (String exerciseIdForm : exerciseIdsParam) {
            Long exerciseId = Long.valueOf(exerciseIdForm);
            promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));

            Map<String, Object> params = ExerciseHistoryDataSource.apiParamsExerciseHistory(exerciseId);
            Boolean hasCache = UserWorkoutBlockExercise.hasCachedData(userId, params);
            // When offline with no cached history, the history request is skipped and the exercise
            // is added without a history entry; the exercise request itself is always made.
            if (!isConnected() && !hasCache) continue;
            promises.add(UserWorkoutBlockExercise.index(userId, params, Api.HTTPCachePolicy.XOR));
        }

        DefaultDeferredManager manager = new DefaultDeferredManager();
        Promise multiplePromise = manager.when(promises.toArray(new Promise[promises.size()]));
        // The returned promise is the combined one, so it rejects if any request fails, leaving
        // the form unchanged; callbacks the caller adds later run after this one has updated the
        // form.
        return multiplePromise.then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                for (OneResult oneResult : multipleResults) {
                    Api.ApiResponse oneResponse = (Api.ApiResponse) oneResult.getResult();
                    // Results are told apart by type: an Exercise comes from a show request, a
                    // list from a history request, and empty lists carry nothing and are skipped.
                    if (oneResponse.getResult() instanceof Exercise) {
                        Exercise oneData = (Exercise) oneResponse.getResult();
                        exercises.put(oneData.getExerciseId(), oneData);
                    }
                    else if (oneResponse.getResult() instanceof List &&
                            ((List) oneResponse.getResult()).size() > 0) {
                        List<UserWorkoutBlockExercise> uwbes = (List<UserWorkoutBlockExercise>) oneResponse.getResult();
                        if (uwbes != null && uwbes.size() > 0) {
                            // The first entry is taken as in the bulk history load, but here it
                            // replaces any entry already stored for that exercise id.
                            UserWorkoutBlockExercise firstTime = uwbes.get(0);
                            exerciseHistory.put(firstTime.getExerciseId(), firstTime);
                        }
                    }
                }

                // Exercises are added in the order the ids were given; a repeated id adds the same
                // exercise twice.
                List<Exercise> exercisesToAdd = new ArrayList<>();
                for (String exerciseIdForm : exerciseIdsParam) {
                    Long exerciseId = Long.valueOf(exerciseIdForm);
                    exercisesToAdd.add(exercises.get(exerciseId));
                }
                // Needs workoutForm and exerciseHistory from the initial load to be in place.
                workoutForm.addExercises(exercisesToAdd, exerciseHistory);

                generateViewModel();
            }
        });
    }

    /**
     * Removes by position and drops the block once it has no exercises left, which shifts the
     * index of every later block; the rows are rebuilt at once, so new item ids match the new
     * positions.
     */
    public void removeExercise(Integer blockIndex, Integer exerciseIndex) {
        UserWorkoutBlockForm block = workoutForm.getBlocks().get(blockIndex);
        // intValue() selects List.remove(int); passing the Integer would call remove(Object) and
        // look for an equal element instead.
        block.getExercises().remove(exerciseIndex.intValue());
        if (block.getExercises().size() < 1) workoutForm.getBlocks().remove(block);
        generateViewModelDebounced();
    }

    /**
     * True only when an active network exists and reports itself connected; addExercises uses it
     * to decide whether uncached history can be fetched.
     */
    protected boolean isConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
