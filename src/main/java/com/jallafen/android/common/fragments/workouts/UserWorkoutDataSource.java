/*
 * Loads a logged workout, its owner and the user's workout favorites, then builds the list rows
 * for the workout's detail screen. requestData starts the workout and favorites requests together.
 * The user request can start only once the workout has arrived, because the owner id comes from
 * it. Each response is stored in a field, and generateViewModelDebounced builds rows only when all
 * three are present and nothing is loading. The base class tracks each request's loading, loaded
 * and failed flags under its own key. saveWorkout sends the editable details and replaces the
 * workout with the server's copy, and toggleSectionVisibility flips the expanded flag kept in a
 * section's header map.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseSetCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutBlockExerciseSummaryCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutScoringCellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * A logged workout: its owner, whether it is a favorite, an optional scoring row and one
 * collapsible section per exercise (summary row plus one row per set).
 */
public class UserWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * The request keys 1, 2 and 4 are distinct bits, one per request.
     */
    private static final int REQUEST_USER_WORKOUT = 1;
    private static final int REQUEST_USER = 2;
    private static final int REQUEST_FAVORITES = 4;

    private Long userWorkoutId;
    private UserWorkout userWorkout;
    private User user;
    /**
     * Stays null until favorites load, and canShowData waits for it.
     */
    private Map<Long, Favorite> favorites;

    /**
     * Query of the workout request; the same one is used to pre-cache logged workouts.
     */
    public static Map<String, Object> apiParamsWorkout() {
        // Asks the server to include all of the workout's fields.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("all_fields", "true");
        return params;
    }

    public UserWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userWorkoutId) {
        super(context, dataSourceDelegate, selectionDelegate);

        this.userWorkoutId = userWorkoutId;

        // Loading starts after the caller has attached this adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 10);
    }

    public User getUser() {
        return user;
    }

    public UserWorkout getUserWorkout() {
        return userWorkout;
    }

    /**
     * Workout favorites keyed by the workout id; callers change it in place.
     */
    public Map<Long, Favorite> getFavorites() {
        return favorites;
    }

    // Request Data

    @Override
    public void requestData() {
        // The user request is not started here; it follows from the workout response.
        requestUserWorkout();
        requestFavorites();
    }

    private void requestUserWorkout() {
        if (isLoading(REQUEST_USER_WORKOUT)) return;

        setLoading(REQUEST_USER_WORKOUT);
        clearLoaded(REQUEST_USER_WORKOUT);
        clearFailed(REQUEST_USER_WORKOUT);
        notifyDelegateRequestStarted("userWorkout");

        // The workout is asked for with the same query that is used to pre-cache logged workouts.
        UserWorkout.show(userWorkoutId, apiParamsWorkout(), Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                // Loading is cleared first so canShowData is not blocked by this request during
                // the processing that follows.
                clearLoading(REQUEST_USER_WORKOUT);
                setLoaded(REQUEST_USER_WORKOUT);
                processUserWorkoutResponse((UserWorkout) ((Api.ApiResponse) o).getResult());
                notifyDelegateDataUpdated("userWorkout");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_USER_WORKOUT);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_USER_WORKOUT);
                notifyDelegateRequestResolved("userWorkout");
            }
        });
    }

    private void requestUser(Long userId) {
        if (isLoading(REQUEST_USER)) return;

        setLoading(REQUEST_USER);
        clearLoaded(REQUEST_USER);
        clearFailed(REQUEST_USER);
        notifyDelegateRequestStarted("user");

        // No query parameters are sent for the user.
        User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                clearLoading(REQUEST_USER);
                setLoaded(REQUEST_USER);
                user = (User) ((Api.ApiResponse) o).getResult();
                // The user is usually the last of the three to arrive, so this rebuild is the one
                // that shows the screen.
                generateViewModel();
                notifyDelegateDataUpdated("user");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_USER);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_USER);
                notifyDelegateRequestResolved("user");
            }
        });
    }

    private void requestFavorites() {
        if (isLoading(REQUEST_FAVORITES)) return;

        setLoading(REQUEST_FAVORITES);
        clearLoaded(REQUEST_FAVORITES);
        clearFailed(REQUEST_FAVORITES);
        notifyDelegateRequestStarted("favorites");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "workout");
        // Every workout favorite of the user is fetched, not just the one for this workout.
        params.put("fetch_all", "true");
        Favorite.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                clearLoading(REQUEST_FAVORITES);
                setLoaded(REQUEST_FAVORITES);
                processFavoritesResponse((List<Favorite>) ((Api.ApiResponse) o).getResult());
                notifyDelegateDataUpdated("favorites");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
                setFailed(REQUEST_FAVORITES);
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o2) {
                clearLoading(REQUEST_FAVORITES);
                notifyDelegateRequestResolved("favorites");
            }
        });
    }

    // Process Data

    private void processUserWorkoutResponse(UserWorkout workout) {
        userWorkout = workout;
        // The owner is known only from the workout.
        requestUser(userWorkout.getUserId());
    }

    private void processFavoritesResponse(List<Favorite> items) {
        // A new map is built on every load. If two favorites share an id, the later one wins.
        favorites = new HashMap<Long, Favorite>();
        for (Favorite favorite : items) {
            favorites.put(favorite.getFavoriteableId(), favorite);
        }
        generateViewModel();
    }

    /**
     * Sends the details that can change on this screen (buddies, mood, gym, notes) and shows the
     * workout the server returns.
     */
    public Promise saveWorkout() {
        // userWorkout must already be loaded, because its fields are read here.
        final Deferred deferred = new DeferredObject();

        JSONObject workout = new JSONObject();
        // A null buddy list is sent as an empty array, so the key is always present.
        JSONArray buddys = new JSONArray();
        if (userWorkout.getBuddys() != null) {
            buddys.addAll(userWorkout.getBuddys());
        }
        workout.put("buddys", buddys);
        // A negative mood means none; 0 stands for no gym, as in a logged workout.
        Long mood = userWorkout.getMood();
        // For example, mood -1 is sent as null, 0 as 0 and 3 as 3.
        workout.put("mood", mood != null && mood >= 0 ? mood : null);
        Long gymId = userWorkout.getGymId();
        // For example, a gym id of -1 or null is sent as 0, and 42 is sent as 42.
        workout.put("gym_id", gymId != null && gymId > 0 ? gymId : 0L);
        workout.put("notes", userWorkout.getNotes());

        JSONObject params = new JSONObject();
        params.put("workout", workout);

        UserWorkout.update(userWorkoutId, params).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // The server's copy replaces the local workout. The rebuild makes every header
                // again with expanded set to true, so collapsed sections open again.
                userWorkout = (UserWorkout) ((Api.ApiResponse) result).getResult();
                generateViewModel();
                notifyDelegateDataUpdated("userWorkout");
                deferred.resolve(result);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // On failure, the local workout is left as it was and the rejection is forwarded.
                deferred.reject(rejection);
            }
        });

        return deferred.promise();
    }

    public void toggleSectionVisibility(Long section) {
        // The section index is the value stored in the header's tap map.
        Map<String, Object> header = (Map<String, Object>) sections.get(section.intValue()).get("header");
        // Sections with no header, such as the scoring section, are left alone. An index outside
        // sections throws IndexOutOfBoundsException.
        if (header == null || header.get("type") != UserWorkoutBlockExerciseHeaderView.class) return;
        // The flag lives only in this header map, so it lasts until the next rebuild.
        header.put("expanded", !((Boolean) header.get("expanded")));
        notifyDataSetChanged();
    }

    // List View Management

    @Override
    protected void generateViewModelDebounced() {
        if (!canShowData()) return;

        sections = new ArrayList<Map<String, Object>>();

        // The scoring section has no header, so it shifts the index of every exercise section by
        // one.
        if (UserWorkoutScoringCellView.shouldShow(userWorkout, !Settings.getInstance().hideAllStats())) {
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            rows.add(new HashMap<String, Object>() {{
                put("type", UserWorkoutScoringCellView.class);
                put("userWorkout", userWorkout);
            }});
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
        }

        // One section per exercise across all blocks, in block order and then exercise order.
        for (final UserWorkoutBlock block : userWorkout.getBlocks()) {
            for (final UserWorkoutBlockExercise exercise : block.getExercises()) {
                final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", UserWorkoutBlockExerciseHeaderView.class);
                        put("userWorkoutBlock", block);
                        put("userWorkoutBlockExercise", exercise);
                        put("expanded", true);
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "toggle");
                            put("type", "section");
                            // Taken before this section is added, so it is the section's index.
                            put("value", "" + sections.size());
                        }});
                    }});
                    put("rows", rows);
                }});

                // The summary row comes first, then one row per set.
                rows.add(new HashMap<String, Object>() {{
                    put("type", UserWorkoutBlockExerciseSummaryCellView.class);
                    put("userWorkoutBlock", block);
                    put("userWorkoutBlockExercise", exercise);
                }});

                List<UserWorkoutBlockExerciseSet> sets = exercise.getSets();
                for (int i = 0; i < sets.size(); i++) {
                    final UserWorkoutBlockExerciseSet set = sets.get(i);
                    // Every set but the last is followed by a separator line.
                    final boolean separator = i < sets.size() - 1;
                    rows.add(new HashMap<String, Object>() {{
                        put("type", UserWorkoutBlockExerciseSetCellView.class);
                        put("userWorkoutBlock", block);
                        put("userWorkoutBlockExerciseSet", set);
                        put("shouldShowSeparator", separator);
                    }});
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
        // All three loads must succeed before anything shows. If the user or favorites request
        // fails, sections stays as it was.
        return userWorkout != null && user != null && favorites != null && !isLoading();
    }
}
