/*
 * Models one exercise inside a user's workout block, filled from a JSON object whose snake_case
 * keys map onto the fields, with its sets built as UserWorkoutBlockExerciseSet objects. The static
 * index call fetches a user's workout exercises through the shared Api singleton and turns the
 * returned JSON array into a list of these objects. hasCachedData asks the shared Cache whether
 * that request's URL is already stored. The instance methods read the parsed sets to build counts
 * and display strings, using MetricConversionStrategy and DateUtils to format weight, distance and
 * time.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class UserWorkoutBlockExercise implements Serializable {
    /**
     * Unlike most fields below, this and planExerciseId have no default and stay null when the
     * JSON lacks the key.
     */
    protected Boolean saveMetric;
    protected Long planExerciseId;
    /**
     * Numeric totals start at zero so that a missing key still leaves a usable number.
     */
    protected Long exerciseId = 0L;
    protected Long workoutId = 0L;
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Long totalReps = 0L;
    protected Long totalTime = 0L;
    protected Double totalWeight = 0.0;
    protected Double totalDistance = 0.0;
    protected Long rest = 0L;
    protected String name = "";
    protected String notes = "";
    protected String instructions = "";
    /**
     * Names of the metrics recorded for this exercise; the constructor hands this same list object
     * to every parsed set.
     */
    protected ArrayList<String> fields = new ArrayList<>();
    protected ArrayList<UserWorkoutBlockExerciseSet> sets = new ArrayList<>();
    /**
     * Epoch zero stands for a timestamp the JSON did not supply.
     */
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    public Boolean getSaveMetric() {
        return this.saveMetric;
    }

    public Long getPlanExerciseId() {
        return this.planExerciseId;
    }

    public Long getExerciseId() {
        return this.exerciseId;
    }

    public Long getWorkoutId() {
        return this.workoutId;
    }

    public Long getTotalCalories() {
        return this.totalCalories;
    }

    public Long getTotalPoints() {
        return this.totalPoints;
    }

    public Long getTotalReps() {
        return this.totalReps;
    }

    public Long getTotalTime() {
        return this.totalTime;
    }

    public Double getTotalWeight() {
        return this.totalWeight;
    }

    public Double getTotalDistance() {
        return this.totalDistance;
    }

    public Long getRest() {
        return this.rest;
    }

    public String getName() {
        return this.name;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getInstructions() {
        return this.instructions;
    }

    /**
     * Returns the live list, so changes made through it are also seen by the sets that were given
     * it.
     */
    public ArrayList<String> getFields() {
        return this.fields;
    }

    public ArrayList<UserWorkoutBlockExerciseSet> getSets() {
        return this.sets;
    }

    public DateTime getCreatedAt() {
        return this.createdAt;
    }

    public DateTime getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Each key is read only when present and non-null; otherwise the field keeps its initializer
     * value, or stays null for the two fields without one.
     */
    public UserWorkoutBlockExercise(JSONObject json) {
        if (json.getBoolean("save_metric") != null) {
            this.saveMetric = json.getBoolean("save_metric");
        }
        if (json.getLong("plan_exercise_id") != null) {
            this.planExerciseId = json.getLong("plan_exercise_id");
        }
        if (json.getLong("exercise_id") != null) {
            this.exerciseId = json.getLong("exercise_id");
        }
        if (json.getLong("workout_id") != null) {
            this.workoutId = json.getLong("workout_id");
        }
        if (json.getLong("total_calories") != null) {
            this.totalCalories = json.getLong("total_calories");
        }
        if (json.getLong("total_points") != null) {
            this.totalPoints = json.getLong("total_points");
        }
        if (json.getLong("total_reps") != null) {
            this.totalReps = json.getLong("total_reps");
        }
        if (json.getLong("total_time") != null) {
            this.totalTime = json.getLong("total_time");
        }
        if (json.getDouble("total_weight") != null) {
            this.totalWeight = json.getDouble("total_weight");
        }
        if (json.getDouble("total_distance") != null) {
            this.totalDistance = json.getDouble("total_distance");
        }
        if (json.getLong("rest") != null) {
            this.rest = json.getLong("rest");
        }
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }
        if (json.getString("notes") != null) {
            this.notes = json.getString("notes");
        }
        if (json.getString("instructions") != null) {
            this.instructions = json.getString("instructions");
        }
        // Fields must be filled before the sets loop below, since each set is given this list as
        // it is built; swapping the two blocks would hand the sets an empty list.
        if (json.get("fields") != null) {
            JSONArray fields = json.getJSONArray("fields");
            for (int i = 0; i < fields.size(); ++i) {
                String key = fields.getString(i);
                this.fields.add(key);
            }
        }
        if (json.get("workout_exercise_sets") != null) {
            JSONArray sets = json.getJSONArray("workout_exercise_sets");
            for (int j = 0; j < sets.size(); ++j) {
                JSONObject set = sets.getJSONObject(j);
                UserWorkoutBlockExerciseSet workoutExerciseSet = new UserWorkoutBlockExerciseSet(set);
                workoutExerciseSet.setFields(this.fields);
                this.sets.add(workoutExerciseSet);
            }
        }
        // The JSON timestamp is in seconds while DateTime takes milliseconds, so a value of 1500
        // becomes 1500000 ms after epoch.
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
     * Returns a promise that resolves with the Api response, whose result holds the parsed list,
     * or rejects with the error passed to the callback.
     */
    public static Promise index(Long userId, Map<String, Object> parameters, Api.HTTPCachePolicy cachePolicy) {
        DeferredObject<Api.ApiResponse, Throwable, Object> deferred = new DeferredObject();

        String path = "users/" + userId + "/workout_exercises";
        // The query parameters are passed to the get call rather than built into this URL.
        String url = Api.getInstance().urlWithPath(path, null);
        Api.getInstance().get(url, parameters, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if(throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // A successful body is cast to a JSON array; each element becomes one
                    // UserWorkoutBlockExercise.
                    JSONArray json = (JSONArray) response.getJson();
                    List data = Api.jsonArrayToList(json, UserWorkoutBlockExercise.class);
                    response.setResult(data);

                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Builds the cache key from the same path with the parameters folded into the URL, then only
     * checks the cache without making a request.
     */
    public static Boolean hasCachedData(Long userId, Map<String, Object> parameters) {
        // check cache
        String path = "users/" + userId + "/workout_exercises";
        String url = Api.getInstance().urlWithPath(path, parameters);
        return Cache.getInstance().contains(url);
    }

    public Integer totalNumberOfSets() {
        return this.sets.size();
    }

    /**
     * Only sets whose own field list contains "reps" add to the sum; for sets with 5, 8 and 10
     * reps where the third lacks the field, the result is 13.
     */
    public Integer totalNumberOfReps() {
        int totalReps = 0;

        for (UserWorkoutBlockExerciseSet set : this.sets) {
            if (set.fields.contains("reps")) {
                totalReps += set.reps;
            }
        }

        return totalReps;
    }

    /**
     * Returns an empty string when there are no sets; otherwise for example "2 sets: " followed by
     * each set's own summary, joined by commas.
     */
    public String exerciseSummary() {
        if (this.sets == null || this.sets.size() < 1) {
            return "";
        }

        String setsWord = (this.sets.size() == 1) ? "set" : "sets";
        String exerciseText = "" + this.sets.size() + " " + setsWord + ": ";
        List<String> setSummaries = new ArrayList<>();
        for (UserWorkoutBlockExerciseSet set : this.sets) {
            setSummaries.add(set.setSummary());
        }

        return exerciseText + StringUtils.join(setSummaries, ", ");
    }

    /**
     * Unlike exerciseSummary, an empty list passes this check; the loop then adds nothing and no
     * total is output.
     */
    public String exerciseTotalsSummary() {
        if (this.sets == null) {
            return "";
        }

        // setup variables
        Integer totalReps = 0;
        Double totalWeight = 0.0;
        Double totalTime = 0.0;
        Double totalDistance = 0.0;
        String measurement = "";

        // Weight, time and distance are scaled by the set's reps: 10 reps at weight 20 adds 200 to
        // the weight total, while a set with 0 reps and time 60 adds 60 to the time total.
        for (UserWorkoutBlockExerciseSet set : this.sets) {
            // fetch values for current set
            measurement = set.getDistanceMeasurement();
            Integer reps = set.getReps().intValue();
            Double weight = set.getWeight();
            // Adding 0.0 turns the time into a Double so it can be scaled like weight and
            // distance.
            Double time = set.getTime() + 0.0;
            Double distance = set.getDistance();

            // a set without reps still counts once for the other totals
            Integer multiplier = (reps > 0) ? reps : 1;

            // determine total reps
            totalReps += reps;

            // total weight
            totalWeight += (multiplier * weight);

            // total time
            totalTime += (multiplier * time);

            // total distance
            totalDistance += (multiplier * distance);
        }

        // Only totals above zero are added, in the order reps, weight, time, distance, and they
        // are joined with single spaces; a reps total of 1 gives "1 rep".
        List<String> totals = new ArrayList<>();

        // output totals
        if (totalReps > 0) {
            String repsWord = (totalReps > 1) ? "reps" : "rep";
            String text = "" + totalReps;
            text += " " + repsWord;
            totals.add(text);
        }

        // Both the weight value and its unit come from MetricConversionStrategy, which is given
        // the raw summed total.
        if (totalWeight > 0) {
            String weightValue = MetricConversionStrategy.displayWeightValue(totalWeight);
            String weightUnit = MetricConversionStrategy.displayWeightUnit(totalWeight);
            totals.add(weightValue + " " + weightUnit);
        }

        if (totalTime > 0) {
            String timeText = DateUtils.getTimeString(totalTime);
            totals.add(timeText);
        }

        if (totalDistance > 0) {
            // Distance is converted with the last set's measurement, even when earlier sets
            // recorded a different one.
            String distanceValue = MetricConversionStrategy.displayDistanceValue(totalDistance, measurement);
            String distanceUnit = MetricConversionStrategy.displayDistanceUnit(measurement);
            totals.add(distanceValue + " " + distanceUnit);
        }

        return StringUtils.join(totals, " ");
    }

    /**
     * Uses the singular "pt" only when totalPoints equals exactly 1, so 0 gives "0 pts" and 1
     * gives "1 pt".
     */
    public String pointsSummary() {
        String word = (totalPoints == 1) ? "pt" : "pts";
        String text = "" + totalPoints;
        if (text.length() <= 0) {
            text = "0";
        }

        return text + " " + word;
    }

    /**
     * Follows the same pattern as pointsSummary for calories: 1 gives "1 cal" and 250 gives "250
     * cals".
     */
    public String caloriesSummary() {
        String word = (totalCalories == 1) ? "cal" : "cals";
        String text = "" + totalCalories;
        if (text.length() <= 0) {
            text = "0";
        }

        return text + " " + word;
    }
}
