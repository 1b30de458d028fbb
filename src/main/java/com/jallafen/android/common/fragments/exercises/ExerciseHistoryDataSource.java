/*
 * Loads a user, an exercise, that user's recorded entries for the exercise, and the workouts those
 * entries belong to, then turns them into list sections with sticky headers. requestData starts
 * three independent requests. The block-exercise request runs twice in a row, and each of its
 * results starts a batched fetch of workouts by id. Every response handler stores its field and
 * calls generateViewModel, but generateViewModelDebounced builds nothing until canShowData finds
 * all four pieces present. Per-request loading, loaded and failed marks keep the same request from
 * overlapping itself, and delegate notifications bracket each request under a name string.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryNotesCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistorySetCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryTotalCellView;
import com.lorretor.android.util.ListUtils;
import com.lorretor.android.util.MapUtils;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ExerciseHistoryDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter,
		ScreenDataSourceAdapter.SelectionDelegate {
	/**
	 * Keys for the base class's loading, loaded and failed bookkeeping, each a distinct power of
	 * two.
	 */
	private static final int REQUEST_USER = 1;
	private static final int REQUEST_EXERCISE = 2;
	private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 4;
	private static final int REQUEST_USER_WORKOUTS = 8;

	private Long userId;
	/**
	 * Passed unchanged to the exercise request and as the exercise_id parameter, so it can carry
	 * either an id or a slug.
	 */
	private Object exerciseIdOrSlug;
	private User user;
	private Exercise exercise;
	private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
	/**
	 * Keyed by getUserWorkoutId and replaced as a whole on every workouts response; it stays null
	 * until the first one arrives.
	 */
	private Map<Long, UserWorkout> userWorkouts;
	/**
	 * Holds ids that arrived while a workout batch was loading; each newer call overwrites it, so
	 * only the latest list survives.
	 */
	private List<Long> pendingUserWorkoutIds;

	public ExerciseHistoryDataSource(Context applicationContext, ScreenDataSourceDelegate screenDataSourceDelegate,
			SelectionDelegate selectionDelegate, Long userId, Object exerciseIdOrSlug) {
		super(applicationContext, screenDataSourceDelegate, selectionDelegate);

		this.userId = userId;
		this.exerciseIdOrSlug = exerciseIdOrSlug;

		// Start the requests after a short delay instead of from the constructor.
		Runnable requestRunnable = new Runnable() {
			@Override
			public void run() {
				requestData();
			}
		};
		Handler handler = new Handler();
		// The Handler is bound to the constructing thread's Looper, so requestData runs on that
		// thread about 10 ms after construction, once the constructor and the caller's setup have
		// finished.
		handler.postDelayed(requestRunnable, 10);
	}

	@Override
	public void requestData() {
		// The three requests do not depend on one another and may finish in any order, and each
		// handler rebuilds the view model.
		requestUser();
		requestExercise();
		requestUserWorkoutBlockExercisesCached();
	}

	private void requestUser() {
		// A call made while this request is in flight is dropped, not queued.
		if (isLoading(REQUEST_USER))
			return;

		setLoading(REQUEST_USER);
		// Stale loaded and failed marks are cleared so the delegate sees only the state of this
		// attempt.
		clearLoaded(REQUEST_USER);
		clearFailed(REQUEST_USER);
		notifyDelegateRequestStarted("user");

		final Map<String, Object> params = null;
		User.show(userId, params, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse<User>>() {
			@Override
			public void onDone(Api.ApiResponse<User> response) {
				setLoaded(REQUEST_USER);
				processUserResponse(response.getResult());
				notifyDelegateDataUpdated("user");
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object o) {
				setFailed(REQUEST_USER);
			}
		}).always(new AlwaysCallback<Api.ApiResponse<User>, Object>() {
			@Override
			public void onAlways(Promise.State state, Api.ApiResponse<User> resolved, Object rejected) {
				// Here loading is cleared in the always callback, after setLoaded or setFailed,
				// while the other requests clear it in their done and fail callbacks.
				clearLoading(REQUEST_USER);
				notifyDelegateRequestResolved("user");
			}
		});
	}

	public void requestExercise() {
		if (isLoading(REQUEST_EXERCISE))
			return;

		setLoading(REQUEST_EXERCISE);
		clearLoaded(REQUEST_EXERCISE);
		clearFailed(REQUEST_EXERCISE);
		notifyDelegateRequestStarted("exercise");

		final Map<String, Object> params = null;
		Exercise.show(exerciseIdOrSlug, params, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse<Exercise>>() {
			@Override
			public void onDone(Api.ApiResponse<Exercise> o) {
				// Loading is cleared before processing, so a requestExercise triggered from the
				// delegate notification is not ignored.
				clearLoading(REQUEST_EXERCISE);
				setLoaded(REQUEST_EXERCISE);
				processExerciseResponse(o.getResult());
				notifyDelegateDataUpdated("exercise");
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object o) {
				clearLoading(REQUEST_EXERCISE);
				setFailed(REQUEST_EXERCISE);
			}
		}).always(new AlwaysCallback<Api.ApiResponse<Exercise>, Object>() {
			@Override
			public void onAlways(Promise.State state, Api.ApiResponse<Exercise> resolved, Object rejected) {
				notifyDelegateRequestResolved("exercise");
			}
		});
	}

	/**
	 * Both outcomes of this first request chain into requestUserWorkoutBlockExercisesFresh, so the
	 * list is fetched twice per requestData.
	 */
	private void requestUserWorkoutBlockExercisesCached() {
		if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES))
			return;

		setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		notifyDelegateRequestStarted("userWorkoutBlockExercises");

		Map<String, Object> additionalParams = apiParamsExerciseHistory(exerciseIdOrSlug);
		UserWorkoutBlockExercise.index(userId, additionalParams, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>>() {
			@Override
			public void onDone(Api.ApiResponse<List<UserWorkoutBlockExercise>> o) {
				// This must come before the follow-up call, because
				// requestUserWorkoutBlockExercisesFresh checks the same loading key and would
				// return at once if it were still set.
				clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				// Passes the result on, which also starts a workout fetch for its ids.
				processUserWorkoutBlockExercisesResponse(o.getResult());
				notifyDelegateDataUpdated("userWorkoutBlockExercises");

				// Follow up with the fresh request
				requestUserWorkoutBlockExercisesFresh();
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object o) {
				clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

				// Follow up with the fresh request
				requestUserWorkoutBlockExercisesFresh();
			}
		}).always(new AlwaysCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>, Object>() {
			@Override
			public void onAlways(Promise.State state, Api.ApiResponse<List<UserWorkoutBlockExercise>> resolved, Object rejected) {
				notifyDelegateRequestResolved("userWorkoutBlockExercises");
			}
		});
	}

	private void requestUserWorkoutBlockExercisesFresh() {
		if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES))
			return;

		setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
		notifyDelegateRequestStarted("userWorkoutBlockExercises");

		Map<String, Object> additionalParams = apiParamsExerciseHistory(exerciseIdOrSlug);
		UserWorkoutBlockExercise.index(userId, additionalParams, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>>() {
			@Override
			public void onDone(Api.ApiResponse<List<UserWorkoutBlockExercise>> o) {
				clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				processUserWorkoutBlockExercisesResponse(o.getResult());
				notifyDelegateDataUpdated("userWorkoutBlockExercises");
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object o) {
				clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
				// After a failure, the earlier userWorkoutBlockExercises list, if any, stays in
				// place.
				setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
			}
		}).always(new AlwaysCallback<Api.ApiResponse<List<UserWorkoutBlockExercise>>, Object>() {
			@Override
			public void onAlways(Promise.State state, Api.ApiResponse<List<UserWorkoutBlockExercise>> resolved, Object rejected) {
				notifyDelegateRequestResolved("userWorkoutBlockExercises");
			}
		});
	}

	/**
	 * Only one batch of workout fetches runs at a time; the latest ids passed while a batch is
	 * loading are kept and requested once that batch resolves.
	 */
	private void requestUserWorkouts(List<Long> userWorkoutIds) {
		if (isLoading(REQUEST_USER_WORKOUTS)) {
			pendingUserWorkoutIds = userWorkoutIds;
			return;
		}

		// An empty or null list yields an empty workouts map without any loading marks or
		// notifications, so canShowData stays false.
		if (userWorkoutIds == null || userWorkoutIds.size() < 1) {
			processWorkoutsResponse(null);
			return;
		}

		// A double-brace anonymous HashMap, with all_fields requesting full workout records.
		Map<String, Object> params = new HashMap<String, Object>() {{
			put("all_fields", "true");
		}};

		List<Promise> promises = new ArrayList<Promise>();
		for (Long userWorkoutId : userWorkoutIds) {
			// One request per id, duplicates included: ids [5, 5, 7] issue three calls.
			promises.add(UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.XOR));
		}

		setLoading(REQUEST_USER_WORKOUTS);
		clearLoaded(REQUEST_USER_WORKOUTS);
		clearFailed(REQUEST_USER_WORKOUTS);
		notifyDelegateRequestStarted("workouts");

		DeferredManager dm = new DefaultDeferredManager();
		// The combined promise resolves once all calls succeed and rejects on the first failure,
		// so one failed workout discards the whole batch.
		dm.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
			@Override
			public void onDone(MultipleResults multipleResults) {
				List<UserWorkout> results = new ArrayList<UserWorkout>();
				for (OneResult oneResult : multipleResults) {
					// Results arrive in the same order as the promises; the cast relies on
					// UserWorkout.show resolving with an ApiResponse.
					Api.ApiResponse<UserWorkout> response = (Api.ApiResponse<UserWorkout>) oneResult.getResult();
					results.add(response.getResult());
				}

				clearLoading(REQUEST_USER_WORKOUTS);
				setLoaded(REQUEST_USER_WORKOUTS);
				processWorkoutsResponse(results);
				notifyDelegateDataUpdated("workouts");
			}
		}).fail(new FailCallback() {
			@Override
			public void onFail(Object o) {
				clearLoading(REQUEST_USER_WORKOUTS);
				// On failure, userWorkouts keeps whatever map it held before.
				setFailed(REQUEST_USER_WORKOUTS);
			}
		}).always(new AlwaysCallback<MultipleResults, OneReject>() {
			@Override
			public void onAlways(Promise.State state, MultipleResults multipleResults, OneReject o) {
				notifyDelegateRequestResolved("workouts");
				// Runs after loading is cleared, so queued ids are requested now rather than
				// queued again.
				requestPendingUserWorkouts();
			}
		});
	}

	private void requestPendingUserWorkouts() {
		if (pendingUserWorkoutIds == null)
			return;
		List<Long> ids = pendingUserWorkoutIds;
		// Cleared before the call so the same list is not replayed on the next resolution.
		pendingUserWorkoutIds = null;
		requestUserWorkouts(ids);
	}

	private void processUserResponse(User user) {
		this.user = user;
		generateViewModel();
	}

	private void processExerciseResponse(Exercise exercise) {
		this.exercise = exercise;
		generateViewModel();
	}

	private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> userWorkoutBlockExercises) {
		// Each new list replaces the old one and triggers a workout fetch. If the first run's
		// batch is still loading when the second arrives, the second run's ids wait in
		// pendingUserWorkoutIds.
		this.userWorkoutBlockExercises = userWorkoutBlockExercises;

		// Request user workouts from these block exercises
		Collection<Long> userWorkoutIds = Collections2.transform(userWorkoutBlockExercises, new Function<UserWorkoutBlockExercise, Long>() {
			@Override
			public Long apply(final UserWorkoutBlockExercise userWorkoutBlockExercise) {
				return userWorkoutBlockExercise.getWorkoutId();
			}
		});
		requestUserWorkouts(new ArrayList<Long>(userWorkoutIds));
	}

	private void processWorkoutsResponse(List<UserWorkout> userWorkoutsList) {
		// A fresh map on every call; a null list leaves it empty.
		this.userWorkouts = new HashMap<Long, UserWorkout>();
		if (userWorkoutsList != null) {
			for (UserWorkout userWorkout : userWorkoutsList) {
				// Responses with the same workout id overwrite one another, so each id keeps one
				// entry.
				this.userWorkouts.put(userWorkout.getUserWorkoutId(), userWorkout);
			}
		}

		generateViewModel();
	}

    @Override
    protected void generateViewModelDebounced() {
        // Leaves the previous sections in place when any input is missing.
        if (!canShowData()) return;
        sections = new ArrayList<>();

        // The first section has no header and holds a single summary row with the exercise and all
        // block exercises.
        sections.add(new HashMap<String, Object>() {{
            put("rows", new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("type", ExerciseHistoryExerciseCellView.class);
                    put("exercise", exercise);
                    put("userWorkoutBlockExercises", userWorkoutBlockExercises);
                }});
            }});
        }});

        // Sections follow the order of userWorkoutBlockExercises, which were requested sorted by
        // workout date, newest first.
        for (final UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlockExercises) {
            final List<Map<String, Object>> workoutRows = new ArrayList<>();

            // A workout id from the block exercises that is not a key in userWorkouts makes get()
            // return null here, and that entry is skipped; canShowData only checks that the map is
            // non-empty, not that it covers each id.
            final UserWorkout userWorkout = userWorkouts.get(userWorkoutBlockExercise.getWorkoutId());
            if (userWorkout == null) continue;
            // The pattern yields the full weekday name, full month name, day of month and
            // four-digit year.
            final String headerText = userWorkout.formatWorkoutDate("EEEE, MMMM d, yyyy");
            // The section is added before its rows are filled; it holds the workoutRows reference,
            // so the rows added below appear in it.
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", headerText);
                }});
                put("rows", workoutRows);
            }});

            // Rows are one per set, then an optional notes row, then a total row: three sets with
            // notes give five rows.
            for (final UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet : userWorkoutBlockExercise.getSets()) {
                workoutRows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHistorySetCellView.class);
                    put("userWorkoutBlockExerciseSet", userWorkoutBlockExerciseSet);
                }});
            }

            // isNotEmpty is false for both null and "", so either skips the notes row.
            if (StringUtils.isNotEmpty(userWorkoutBlockExercise.getNotes())) {
                workoutRows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHistoryNotesCellView.class);
                    put("userWorkoutBlockExercise", userWorkoutBlockExercise);
                }});
            }

            workoutRows.add(new HashMap<String, Object>() {{
                put("type", ExerciseHistoryTotalCellView.class);
                put("userWorkoutBlockExercise", userWorkoutBlockExercise);
            }});
        }

        // Called only after the full sections list has been rebuilt.
        notifyDataSetChanged();
    }

	@Override
	public Boolean canShowData() {
		// Requires a non-empty entry list and a non-empty workouts map, so a user with no history
		// for this exercise never gets sections.
		return this.user != null && this.exercise != null &&
			ListUtils.listNotNullOrEmpty(this.userWorkoutBlockExercises) && MapUtils.mapNotNullOrEmpty(this.userWorkouts);
	}

	/*
	 * Utility methods
	 */

	public User getUser() {
		return user;
	}

	@SuppressWarnings("serial")
	public static Map<String, Object> apiParamsExerciseHistory(final Object exerciseId) {
		return new HashMap<String, Object>() {{
			put("exercise_id", exerciseId);
			put("per", 20);
			put("q[s]", "workout_workout_date desc");
		}};
	}
}
