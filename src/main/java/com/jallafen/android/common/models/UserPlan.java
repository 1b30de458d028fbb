/*
 * Models a user's enrollment in a workout plan, parsed from server JSON, with static methods that
 * list, create and delete enrollments through the Api singleton and report back through jdeferred
 * promises. Two static caches are shared: the list of user plans and a map from plan workout id to
 * its user plan. index refills the list after each successful GET. create and delete clear both
 * caches and CalendarCache, then run index again before settling their own promise.
 * userPlanForPlanWorkoutId fills the map lazily from JSON already held by Cache, without issuing
 * requests.
 */
package com.jallafen.android.common.models;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.plans.PlanDataSource;
import com.jallafen.android.common.fragments.plans.UserPlansDataSource;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

/**
 * Every field starts at zero, false, an empty list or epoch time, so getters return these defaults
 * rather than null when the JSON lacks a key.
 */
public class UserPlan implements Serializable {
    protected Long userPlanId = 0L;
    protected Long userId = 0L;
    protected Long workoutPlanId = 0L;
    protected Long initialPlanWorkoutId = 0L;
    protected Boolean isActive = false;
    protected List<String> workoutDays = new ArrayList<String>();
    protected DateTime startedAt = new DateTime(0L);
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    /**
     * Each key is copied only when present and non-null. Timestamps arrive in seconds and are
     * multiplied by 1000 for DateTime, so 90 becomes 90000 milliseconds.
     */
    public UserPlan(JSONObject json) {
        if (json.getLong("id") != null) {
            this.userPlanId = json.getLong("id");
        }
        if (json.getLong("user_id") != null) {
            this.userId = json.getLong("user_id");
        }
        if (json.getLong("workout_plan_id") != null) {
            this.workoutPlanId = json.getLong("workout_plan_id");
        }
        if (json.getLong("initial_plan_workout_id") != null) {
            this.initialPlanWorkoutId = json.getLong("initial_plan_workout_id");
        }
        if (json.getBoolean("active") != null) {
            this.isActive = json.getBoolean("active");
        }
        // The presence test uses get rather than getJSONArray, so any non-null value under this
        // key is read as an array of strings.
        if (json.get("workout_days") != null) {
            // The default list is replaced rather than appended to, so only the JSON's days
            // remain.
            this.workoutDays = new ArrayList<String>();
            JSONArray workoutDaysArray = json.getJSONArray("workout_days");
            for(int i = 0; i < workoutDaysArray.size(); i++) {
                String day = workoutDaysArray.getString(i);
                this.workoutDays.add(day);
            }
        }
        if (json.getLong("started_at") != null) {
            Long timestamp = json.getLong("started_at");
            if (timestamp != null) {
                this.startedAt = new DateTime(timestamp * 1000L);
            }
        }
        if (json.getLong("created_at") != null) {
            Long timestamp = json.getLong("created_at");
            if (timestamp != null) {
                this.createdAt = new DateTime(timestamp * 1000L);
            }
        }
        if (json.getLong("updated_at") != null) {
            Long timestamp = json.getLong("updated_at");
            if (timestamp != null) {
                this.updatedAt = new DateTime(timestamp * 1000L);
            }
        }
    }

    /**
     * With no current user, resolves at once with a 200 response whose body and result are both an
     * empty JSONArray, and sends no request. Otherwise it GETs user_plans with the caller's params
     * and cache policy.
     */
    public static Promise index(Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        if (User.currentUser() == null) {
            Api.ApiResponse apiResponse = new Api.ApiResponse(200, new JSONArray());
            apiResponse.setResult(new JSONArray());
            deferred.resolve(apiResponse);
            return deferred.promise();
        }
        String fetchUrl = Api.getInstance().urlWithPath("user_plans", null);
        Api.getInstance().get(fetchUrl, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse apiResponse) {
                if (error != null) {
                    deferred.reject(error);

                } else {
                    // The body is cast to JSONArray, so a successful response must be a JSON
                    // array.
                    JSONArray json = (JSONArray) apiResponse.getJson();
                    // The shared list is overwritten with whatever these params returned, not only
                    // with current plans.
                    userPlanCache = Api.jsonArrayToList(json, UserPlan.class);
                    apiResponse.setResult(userPlanCache);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Rejects only when the POST fails. On success the result is a UserPlan built from the
     * response object, and the promise resolves only after a follow-up index call finishes,
     * whether that call succeeds or fails.
     */
    public static Promise create(Object payload) {
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String fetchUrl = Api.getInstance().urlWithPath("user_plans", null);

        Api.getInstance().post(fetchUrl, payload, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse apiResponse) {
                if(error != null) {
                    deferred.reject(error);
                } else {
                    // All three caches are cleared before the refetch, so lookups made meanwhile
                    // rebuild from Cache instead of using stale mappings.
                    CalendarCache.clearMap();
                    planWorkoutIdToUserPlanCache = null;
                    userPlanCache = null;
                    UserPlan model = new UserPlan((JSONObject) apiResponse.getJson());
                    apiResponse.setResult(model);

                    Log.i("XXX", "### drop cache: ");
                    // Need to reload cache for associated plans
                    Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
                    // The refetch goes through index, which stores the new list in userPlanCache
                    // before this promise settles.
                    UserPlan.index(params, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object f) {
                            deferred.resolve(apiResponse);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object err) {
                            deferred.resolve(error);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * Sends DELETE to user_plans/<id> with no params. The id is concatenated into the path, so a
     * null id yields the path user_plans/null. After success it clears caches and refetches the
     * same way create does.
     */
    public static Promise delete(Long itemIdOrSlug) {
        final Deferred deferred = new DeferredObject();

        String fetchUrl = Api.getInstance().urlWithPath("user_plans" + "/" + itemIdOrSlug, null);

        Api.getInstance().delete(fetchUrl, null, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, final Api.ApiResponse apiResponse) {
                if(error != null){
                    deferred.reject(error);
                } else {
                    CalendarCache.clearMap();
                    planWorkoutIdToUserPlanCache = null;
                    userPlanCache = null;

                    Log.i("XXX", "### drop cache: ");
                    // Need to reload cache
                    Map<String, Object> params = UserPlansDataSource.apiParamsUserPlans();
                    // Resolving only after index completes gives callers a refreshed userPlanCache
                    // when their done callback runs.
                    UserPlan.index(params, Api.HTTPCachePolicy.Ignore).done(new DoneCallback() {
                        @Override
                        public void onDone(Object f) {
                            deferred.resolve(apiResponse);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object err) {
                            deferred.resolve(error);
                        }
                    });
                }
            }
        });
        return deferred.promise();
    }

    public Long getUserPlanId() {
        return userPlanId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getWorkoutPlanId() {
        return this.workoutPlanId;
    }

    public Long getInitialPlanWorkoutId() {
        return initialPlanWorkoutId;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public List<String> getWorkoutDays() {
        return workoutDays;
    }

    public DateTime getStartedAt() {
        return startedAt;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * null means not loaded. index fills it; create, delete and resetCaches set it back to null.
     */
    protected static List<UserPlan> userPlanCache = null;

    /**
     * Returns the cached list if present. Otherwise it rebuilds the list from the JSON that Cache
     * holds for user_plans with current=true.
     */
    private static List<UserPlan> cachedUserPlans() {
        if (userPlanCache != null) return userPlanCache;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("current", "true");

        String fetchUrl = Api.getInstance().urlWithPath("user_plans", params);
        JSONArray json = (JSONArray) Cache.getInstance().getJson(fetchUrl);

        // The empty list is returned without being cached, so the next call tries Cache again.
        if (json == null)
            return new ArrayList<UserPlan>();

        Log.i("XXX", "### rebuild cache: " + json.size());
        userPlanCache = Api.jsonArrayToList( json, UserPlan.class);
        return userPlanCache;
    }

    /**
     * Maps each plan workout id to the user plan whose workout plan contains it. It is built
     * lazily and set to null whenever the user plan list changes.
     */
    protected static Map<Long, UserPlan> planWorkoutIdToUserPlanCache = null;

    /**
     * A map hit returns at once. On a miss it reads each user plan's plan summary from Cache and
     * records every plan workout id it passes. It returns the first match, or null when none
     * matches. Example: user plans A (plan 7, workouts 1 and 2) and B (plan 9, workout 3); looking
     * up 3 records 1→A, 2→A and 3→B, then returns B.
     */
    public static UserPlan userPlanForPlanWorkoutId(Long planWorkoutId) {
        if (planWorkoutIdToUserPlanCache == null) {
            planWorkoutIdToUserPlanCache = new HashMap<Long, UserPlan>();
        }
        UserPlan userPlan = planWorkoutIdToUserPlanCache.get(planWorkoutId);
        if (userPlan != null) return userPlan;

        List<UserPlan> userPlans = cachedUserPlans();

        // Collections2.transform returns a lazy view, so getWorkoutPlanId runs as the loop below
        // iterates.
        Collection<Long> workoutPlansId =  Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                    @Override
                    public Long apply(UserPlan userPlan) {
                        return userPlan.getWorkoutPlanId();
                    }
                });

        Map<Long, Plan> plansMap = new HashMap<Long, Plan>();
        for (Long workoutPlanId : workoutPlansId) {
            Map<String, Object> params = PlanDataSource.apiParamsPlanSummary();
            String fetchUrl = Api.getInstance().urlWithPath("workout-plans/" + workoutPlanId, params);
            JSONObject json = (JSONObject) Cache.getInstance().getJson(fetchUrl);
            // Plans whose summary is not in Cache are skipped, and their workouts stay unmapped
            // until a later lookup finds them.
            if (json == null) {
                continue;
            }
            Plan workoutPlan = new Plan(json);
            plansMap.put(workoutPlan.getPlanId(), workoutPlan);
        }

        for (UserPlan up : userPlans) {
            Plan plan = plansMap.get(up.getWorkoutPlanId());
            if (plan == null) continue;

            List<PlanWorkout> planWorkouts = plan.getWorkouts();
            for (int k=0; k<planWorkouts.size(); k++) {
                PlanWorkout planWorkout = planWorkouts.get(k);
                planWorkoutIdToUserPlanCache.put(planWorkout.planWorkoutId, up);

                // Returning here leaves the remaining workouts unrecorded, so a later miss repeats
                // the scan from the start.
                if (planWorkout.planWorkoutId.equals(planWorkoutId)) {
                    return up;
                }
            }
        }
        return null;
    }

    /**
     * Clears only the two user plan caches and leaves CalendarCache untouched, unlike the clearing
     * done in create and delete.
     */
    public static void resetCaches() {
        planWorkoutIdToUserPlanCache = null;
        userPlanCache = null;
    }
}
