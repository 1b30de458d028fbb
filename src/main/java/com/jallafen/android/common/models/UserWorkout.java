/*
 * Builds a workout record from a fastjson object sent by the server, filling each field only when
 * its key is present so that absent keys keep the declared defaults, and parsing nested blocks
 * into UserWorkoutBlock objects and a nested gym into Gym. The static index, show, create and
 * update methods wrap Api requests in jdeferred promises. Create and update follow their write
 * with a fresh show call, so callers receive a fully loaded workout. Aggregates such as set and
 * rep counts and exercise ids are computed by asking each block in turn. Reflection-based get and
 * set give access to fields by name.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * User workout.
 */
@SuppressWarnings({"unused", "rawtypes"})
public class UserWorkout implements Serializable {

    private static final String TAG = "UserWorkout";

    // These defaults apply whenever the constructor's JSON lacks the matching key; workoutPlanId,
    // planWorkoutId, gymId, the score fields and gym stay null instead.
    protected Boolean prCalories = false;
    protected Boolean prTime = false;
    protected Boolean prWeight = false;
    protected Boolean prDistance = false;
    protected Boolean prPoints = false;
    protected Boolean isFavorite = false;
    protected Boolean hasSpecialBlocks = false;
    protected Boolean isRx = false;
    protected Long userWorkoutId = 0L;
    protected Long userId = 0L;
    protected Long workoutPlanId = null;
    protected Long planWorkoutId = null;
    protected Long totalTime = 0L;
    protected Double totalWeight = 0.0;
    protected Double totalDistance = 0.0;
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Long rankTime = 0L;
    protected Long rankWeight = 0L;
    protected Long rankDistance = 0L;
    protected Long rankCalories = 0L;
    protected Long rankPoints = 0L;
    protected Long gymId = null;
    // -1 is outside the 0 to 4 keys of moods, so moodName returns null until a real mood is read
    // or set.
    protected Long mood = -1L;
    protected Long timeLimit = 0L;
    protected String name = "";
    protected String notes = "";
    protected String workoutType = "block";
    protected String imageUrl = "";
    protected String timeZone = "";
    protected String instructions = "";
    // Epoch-zero values stand for a date or instant the server did not send.
    protected LocalDate workoutDate = new LocalDate(0L);
    protected DateTime loggedAt = new DateTime(0L);
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);
    protected ArrayList<Long> buddys = new ArrayList<>();
    protected ArrayList<UserWorkoutBlock> blocks = new ArrayList<>();
    // Filled per instance by the constructor with labels for moods 0 through 4; moodName reads it.
    protected Map<Long, String> moods = new HashMap<>();
    protected Double scoreValueOne;
    protected Double scoreValueTwo;
    protected String scoreType;
    protected Gym gym;

    // Each key is read with a null check first because fastjson's typed getters return null for a
    // missing key, and assigning that null would wipe out the field's default.
    public UserWorkout(JSONObject data) {
        moods.put(new Long(0L), "Really Bad");
        moods.put(new Long(1L), "Poor");
        moods.put(new Long(2L), "Average");
        moods.put(new Long(3L), "Pretty Great");
        moods.put(new Long(4L), "Absolutely Awesome");

        if (data.getBoolean("pr_calories") != null) { prCalories = data.getBoolean("pr_calories"); }
        if (data.getBoolean("pr_time") != null) { prTime = data.getBoolean("pr_time"); }
        if (data.getBoolean("pr_weight") != null) { prWeight = data.getBoolean("pr_weight"); }
        if (data.getBoolean("pr_distance") != null) { prDistance = data.getBoolean("pr_distance"); }
        if (data.getBoolean("pr_points") != null) { prPoints = data.getBoolean("pr_points"); }
        if (data.getBoolean("favorite") != null) { isFavorite = data.getBoolean("favorite"); }
        if (data.getBoolean("rx") != null) { isRx = data.getBoolean("rx"); }
        if (data.getLong("id") != null) { userWorkoutId = data.getLong("id"); }
        if (data.getLong("user_id") != null) { userId = data.getLong("user_id"); }
        if (data.getLong("workout_plan_id") != null) { workoutPlanId = data.getLong("workout_plan_id"); }
        if (data.getLong("plan_workout_id") != null) { planWorkoutId = data.getLong("plan_workout_id"); }
        if (data.getLong("total_workout_time") != null) { totalTime = data.getLong("total_workout_time"); }
        if (data.getDouble("total_weight") != null) { totalWeight = data.getDouble("total_weight"); }
        if (data.getDouble("total_distance") != null) { totalDistance = data.getDouble("total_distance"); }
        if (data.getLong("total_calories") != null) { totalCalories = data.getLong("total_calories"); }
        if (data.getLong("total_points") != null) { totalPoints = data.getLong("total_points"); }
        if (data.getLong("rank_time") != null) { rankTime = data.getLong("rank_time"); }
        if (data.getLong("rank_weight") != null) { rankWeight = data.getLong("rank_weight"); }
        if (data.getLong("rank_distance") != null) { rankDistance = data.getLong("rank_distance"); }
        if (data.getLong("rank_calories") != null) { rankCalories = data.getLong("rank_calories"); }
        if (data.getLong("rank_points") != null) { rankPoints = data.getLong("rank_points"); }
        if (data.getLong("gym_id") != null) { gymId = data.getLong("gym_id"); }
        if (data.getLong("mood") != null) { mood = data.getLong("mood"); }
        if (data.getLong("time_limit") != null) { timeLimit = data.getLong("time_limit"); }
        // score_value feeds scoreValueOne; both score values stay null when their keys are absent.
        if (data.getDouble("score_value") != null) { scoreValueOne = data.getDouble("score_value"); }
        if (data.getDouble("score_value_two") != null) { scoreValueTwo = data.getDouble("score_value_two"); }
        if (data.getString("name") != null) { name = data.getString("name"); }
        if (data.getString("notes") != null) { notes = data.getString("notes"); }
        // The server's entry_type key becomes workoutType, which defaults to block.
        if (data.getString("entry_type") != null) { workoutType = data.getString("entry_type"); }
        if (data.getString("score_type") != null) { scoreType = data.getString("score_type"); }
        if (data.getString("image_url") != null) { imageUrl = data.getString("image_url"); }
        if (data.getString("time_zone") != null) { timeZone = data.getString("time_zone"); }
        if (data.getString("instructions") != null) { instructions = data.getString("instructions"); }
        // Timestamps arrive in seconds and are multiplied by 1000 for Joda's milliseconds. The
        // workout date is taken in UTC, so 86400 seconds becomes the day after the epoch in every
        // device zone; formatWorkoutDate also prints in UTC so the day does not shift.
        if (data.getLong("workout_date") != null) {
            Long timestamp = data.getLong("workout_date");
            if (timestamp != null) workoutDate = new LocalDate(timestamp * 1000L, DateTimeZone.UTC);
        }
        // The remaining three instants use the default zone of Joda's DateTime constructor rather
        // than UTC.
        if (data.getLong("logged_at") != null) {
            Long timestamp = data.getLong("logged_at");
            if (timestamp != null) loggedAt = new DateTime(timestamp * 1000L);
        }
        if (data.getLong("created_at") != null) {
            Long timestamp = data.getLong("created_at");
            if (timestamp != null) createdAt = new DateTime(timestamp * 1000L);
        }
        if (data.getLong("updated_at") != null) {
            Long timestamp = data.getLong("updated_at");
            if (timestamp != null) updatedAt = new DateTime(timestamp * 1000L);
        }
        // Only Integer or Long entries are kept, so strings, decimals or nulls in the array are
        // skipped. Each kept number goes through its decimal text into a Long.
        if (data.getJSONArray("buddys") != null) {
            JSONArray jsonBuddys = data.getJSONArray("buddys");
            for (int i = 0; i < jsonBuddys.size(); i++) {
                Object b = jsonBuddys.get(i);
                if (b instanceof Long || b instanceof Integer) {
                    buddys.add(Long.valueOf(b + ""));
                }
            }
        }
        // Block order from the server is preserved. hasSpecialBlocks becomes true at the first
        // block with a non-empty block type or summary; a block's summary is non-empty when it has
        // a name, rounds or time. After that, the check is skipped for the remaining blocks.
        if (data.get("blocks") != null) {
            JSONArray jsonBlocks = data.getJSONArray("blocks");
            for (int i = 0; i < jsonBlocks.size(); i++) {
                JSONObject jsonBlock = jsonBlocks.getJSONObject(i);
                UserWorkoutBlock block = new UserWorkoutBlock(jsonBlock);
                blocks.add(block);
                if (!hasSpecialBlocks) {
                    hasSpecialBlocks = block.getBlockType().length() > 0 || block.blockSummary().length() > 0;
                }
            }
        }
        if (data.getJSONObject("gym") != null) gym = new Gym(data.getJSONObject("gym"));
    }

    // Looks the field up with getDeclaredField on the runtime class, which searches only the
    // fields declared directly on that class. Any failure, including an unknown name, yields null
    // rather than an exception, so callers cannot tell an unknown name from a field holding null.
    public Object get(String property) {
        try {
            Field f = this.getClass().getDeclaredField(property);
            f.setAccessible(true);
            return f.get(this);
        } catch (Exception e) { return null; }
    }

    // FieldUtils with forceAccess true can write protected fields. A wrong name or a value of the
    // wrong type is caught and reported as false instead of thrown.
    public Boolean set(String property, Object value) {
        try {
            FieldUtils.writeField(this, property, value, true);
            return true;
        } catch (Exception e) { return false; }
    }

    public Boolean getFavorite() { return isFavorite; }
    public Boolean getHasSpecialBlocks() { return hasSpecialBlocks; }
    public Boolean getRx() { return isRx; }
    public Long getUserWorkoutId() { return userWorkoutId; }
    public Long getUserId() { return userId; }
    public Long getWorkoutPlanId() { return workoutPlanId; }
    public Long getPlanWorkoutId() { return planWorkoutId; }
    public Long getGymId() { return gymId; }
    public void setGymId(Long gymId) { this.gymId = gymId; }
    public Long getMood() { return mood; }
    public Long getTimeLimit() { return timeLimit; }
    public Double getScoreValueOne() { return scoreValueOne; }
    public Double getScoreValueTwo() { return scoreValueTwo; }
    public void setMood(Long mood) { this.mood = mood; }
    public Long getTotalTime() { return totalTime; }
    public Double getTotalWeight() { return totalWeight; }
    public Double getTotalDistance() { return totalDistance; }
    public Long getTotalCalories() { return totalCalories; }
    public Long getTotalPoints() { return totalPoints; }
    public String getName() { return name; }
    public String getNotes() { return notes; }
    public String getWorkoutType() { return workoutType; }
    public String getScoreType() { return scoreType; }
    public String getImageUrl() { return imageUrl; }
    public String getTimeZone() { return timeZone; }
    public String getInstructions() { return instructions; }
    public void setNotes(String notes) { this.notes = notes; }
    public LocalDate getWorkoutDate() { return workoutDate; }
    public DateTime getLoggedAt() { return loggedAt; }
    public DateTime getCreatedAt() { return createdAt; }
    public DateTime getUpdatedAt() { return updatedAt; }
    public ArrayList<Long> getBuddys() { return buddys; }
    public void setBuddys(ArrayList<Long> buddys) { this.buddys = buddys; }
    public ArrayList<UserWorkoutBlock> getBlocks() { return blocks; }
    public Gym getGym() { return gym; }
    // Joins the configured web base URL with the server id; with the default id 0 the link ends in
    // /workouts/0.
    public String getLink() { return Settings.webBaseUrl() + "/workouts/" + userWorkoutId; }

    // The pattern uses Joda syntax. Printing in UTC matches how workoutDate was built from its
    // timestamp.
    public String formatWorkoutDate(String format) {
        return DateTimeFormat.forPattern(format).withZoneUTC().print(workoutDate);
    }

    // The promise resolves with the ApiResponse itself, after its result is replaced by the list
    // of UserWorkout built from the JSON array. A request error rejects the promise with the
    // Throwable.
    public static Promise index(final Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        String path = Api.getInstance().urlWithPath("workouts", null);
        Api.getInstance().get(path, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse response) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), UserWorkout.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    // Null params become an empty map before the request. The response body must be a JSON object,
    // and the UserWorkout parsed from it is set as the response's result.
    public static Promise show(Long workoutId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        if (params == null) { params = new HashMap<>(); }
        String path = Api.getInstance().urlWithPath("workouts/" + workoutId, null);
        Api.getInstance().get(path, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse response) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    JSONObject data = (JSONObject) response.getJson();
                    response.setResult(new UserWorkout(data));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    // The id in the parsed PUT response, not the workoutId argument, drives a second show request
    // with all_fields set and the cache ignored. The returned promise settles only after that
    // second request: it resolves with its ApiResponse or rejects with either request's error.
    public static Promise update(Long workoutId, final Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();
        String path = Api.getInstance().urlWithPath("workouts/" + workoutId, null);
        Api.getInstance().put(path, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse response) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    JSONObject data = (JSONObject) response.getJson();
                    UserWorkout workout = new UserWorkout(data);
                    Map<String, Object> subParams = new HashMap<>();
                    subParams.put("all_fields", true);
                    UserWorkout.show(workout.getUserWorkoutId(), subParams, Api.HTTPCachePolicy.Ignore)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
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
        return deferred.promise();
    }

    // Follows the same two-step flow as update: the POST response only supplies the new id, and
    // the resolved value comes from the follow-up show call.
    public static Promise create(final Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();
        String path = Api.getInstance().urlWithPath("workouts", null);
        Api.getInstance().post(path, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse response) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    JSONObject data = (JSONObject) response.getJson();
                    UserWorkout workout = new UserWorkout(data);
                    Map<String, Object> subParams = new HashMap<>();
                    subParams.put("all_fields", true);
                    UserWorkout.show(workout.getUserWorkoutId(), subParams, Api.HTTPCachePolicy.Ignore)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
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
        return deferred.promise();
    }

    // The numbers 0 to 4 line up with the keys of the moods map and with fromInt.
    public enum Mood {
        REALLY_BAD(0),
        POOR(1),
        AVERAGE(2),
        PRETTY_GREAT(3),
        ABSOLUTELY_AWESOME(4);

        private final int mNumber;

        Mood(int number) {
            mNumber = number;
        }

        /**
         * Splits the constant name at underscores and passes each part through
         * capitalizeFirstLetter, adding a space after every part, so the result always ends with a
         * space.
         */
        public String description() {
            String result = "";
            String[] parts = this.name().split("_");

            for (String part : parts) {
                result += StringUtils.capitalizeFirstLetter(part) + " ";
            }

            return result;
        }

        /**
         * Any number outside 0 to 4 returns null, so callers must check the result before using
         * it.
         */
        public static Mood fromInt(int number) {
            switch(number) {
                case 0:
                    return REALLY_BAD;
                case 1:
                    return POOR;
                case 2:
                    return AVERAGE;
                case 3:
                    return PRETTY_GREAT;
                case 4:
                    return ABSOLUTELY_AWESOME;
                default:
                    return null;
            }
        }

        /**
         * Returns a new array holding every constant in declaration order; changing it does not
         * touch the enum.
         */
        public static Mood[] adapterValues() {
            Mood[] list = new Mood[Mood.values().length];

            for (int i = 0; i < Mood.values().length; i++) {
                list[i] = Mood.values()[i];
            }

            return list;
        }
    }

    // Long keys compare by value, so a mood read from JSON finds its label, while -1 or any number
    // above 4 gives null.
    public String moodName() {
        return moods.get(mood);
    }

    // A HashSet removes ids shared between blocks. The returned list follows the set's iteration
    // order, not block order.
    public List<Long> allExerciseIds() {
        HashSet<Long> list = new HashSet<>();

        for (UserWorkoutBlock block : blocks) {
            list.addAll(block.allExerciseIds());
        }

        return new ArrayList(list);
    }

    // Sums each block's count, which in turn sums its exercises; a workout with no blocks gives 0.
    public Integer totalNumberOfSets() {
        Integer total = 0;

        for (UserWorkoutBlock block : blocks) {
            total += block.totalNumberOfSets();
        }

        return total;
    }

    public Integer totalNumberOfReps() {
        Integer total = 0;

        for (UserWorkoutBlock block : blocks) {
            total += block.totalNumberOfReps();
        }

        return total;
    }

    // Starts with the UTC workout date in long form and appends the counts only when they are
    // nonzero, pluralising each. For 3 sets and 1 rep it adds " - 3 sets, 1 rep"; for 0 sets and
    // 12 reps it adds only " - 12 reps"; with neither, the date stands alone.
    public String workoutSummary() {
        Integer sets = totalNumberOfSets();
        Integer reps = totalNumberOfReps();
        String result = formatWorkoutDate("EEEE, MMMM d, yyyy");

        if (sets > 0 || reps > 0) {
            result += " - ";

            if (sets > 0) {
                result += sets + " " + (sets == 1 ? "set" : "sets");
            }

            if (sets > 0 && reps > 0) {
                result += ", ";
            }

            if (reps > 0) {
                result += reps + " " + (reps == 1 ? "rep" : "reps");
            }
        }

        return result;
    }
}
