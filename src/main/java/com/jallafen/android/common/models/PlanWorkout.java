/*
 * Parses a plan workout from JSON, defaulting every field but scoreType when its key is absent and
 * turning each block object into a PlanWorkoutBlock in array order. While the blocks are read,
 * hasSpecialBlocks is set once any block has a type or a summary. The blocks then serve two later
 * steps: allExerciseIds merges their exercise ids, and recalculateWeightNumbersForUser passes the
 * user to each one. show fetches a single plan workout by id and resolves a promise with the
 * response whose result is the parsed object.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * One prescribed workout of a plan: where it falls (week, day, order within the day), how it is
 * scored and its blocks of exercises.
 */
public class PlanWorkout implements Serializable {
    // Plan.generateWeeks and UserPlan read these directly.
    Long planWorkoutId = 0L;
    Long week = 0L;
    Long day = 0L;

    protected Long daySort = 0L;
    protected Long planId = 0L;
    protected Long timeLimit = 0L;
    protected String name = "";
    protected String instructions = "";
    /**
     * Stays "block" unless the JSON gives entry_type.
     */
    protected String workoutType = "block";
    protected String scoreType;
    protected Boolean hasSpecialBlocks = false;
    protected List<PlanWorkoutBlock> blocks = new ArrayList<>();

    public PlanWorkout(JSONObject json) {
        if (json.getLong("id") != null) { this.planWorkoutId = json.getLong("id"); }
        if (json.getLong("week") != null) { this.week = json.getLong("week"); }
        if (json.getLong("day") != null) { this.day = json.getLong("day"); }
        if (json.getLong("day_sort") != null) { this.daySort = json.getLong("day_sort"); }
        if (json.getLong("workout_plan_id") != null) { this.planId = json.getLong("workout_plan_id"); }
        if (json.getLong("time_limit") != null) { this.timeLimit = json.getLong("time_limit"); }
        if (json.getString("name") != null) { this.name = json.getString("name"); }
        if (json.getString("instructions") != null) { this.instructions = json.getString("instructions"); }
        if (json.getString("entry_type") != null) { this.workoutType = json.getString("entry_type"); }
        // Not guarded, so a missing score_type leaves null.
        this.scoreType = json.getString("score_type");

        if (json.getJSONArray("blocks") != null) {
            JSONArray array = json.getJSONArray("blocks");
            for (int i = 0; i < array.size(); i++) {
                PlanWorkoutBlock block = new PlanWorkoutBlock(array.getJSONObject(i));
                this.blocks.add(block);
                // As in UserWorkout: a block with a type or a summary has more to show.
                if (!this.hasSpecialBlocks) {
                    // Once true the test is skipped for later blocks: with an empty first block
                    // and a second with a summary, the flag turns true at the second and a third
                    // is never checked.
                    this.hasSpecialBlocks = block.getBlockType().length() > 0 || block.blockSummary().length() > 0;
                }
            }
        }
    }

    /**
     * Returned as Comparable so callers can sort by it; the value is the Long day_sort.
     */
    public Comparable getDaySort() {
        return this.daySort;
    }

    public Long getPlanWorkoutId() {
        return this.planWorkoutId;
    }

    public Long getPlanId() {
        return this.planId;
    }

    public String getName() {
        return this.name;
    }

    public String getInstructions() {
        return this.instructions;
    }

    /**
     * Null when the workout is not scored.
     */
    public String getScoreType() {
        return this.scoreType;
    }

    public Long getTimeLimit() {
        return this.timeLimit;
    }

    public String getWorkoutType() {
        return this.workoutType;
    }

    public List<PlanWorkoutBlock> getBlocks() {
        return this.blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return this.hasSpecialBlocks;
    }

    /**
     * Distinct ids of every exercise of every block, alternates included.
     */
    public List<Long> allExerciseIds() {
        // A LinkedHashSet drops repeats but keeps first-seen order: blocks with ids [3, 5] and [5,
        // 7] give [3, 5, 7].
        Set<Long> ids = new LinkedHashSet<>();
        for (PlanWorkoutBlock block : this.blocks) {
            ids.addAll(block.allExerciseIds());
        }
        return new ArrayList<>(ids);
    }

    public void recalculateWeightNumbersForUser(User user) {
        // Each block is handed the user in turn; this workout holds no weight values of its own.
        for (PlanWorkoutBlock block : this.blocks) {
            block.recalculateWeightNumbersForUser(user);
        }
    }

    /**
     * Resolves with the response whose result is the PlanWorkout.
     */
    public static Promise show(Long planWorkoutId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        // A null params map is swapped for an empty one before it reaches the request.
        if (params == null) {
            params = new HashMap<>();
        }

        String url = Api.getInstance().urlWithPath("plan_workouts/" + planWorkoutId, null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // The body must be a JSON object; the parsed workout becomes the response's
                    // result before it resolves.
                    response.setResult(new PlanWorkout((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
