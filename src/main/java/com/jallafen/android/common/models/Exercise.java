/*
 * Maps exercise records from the web API into Exercise objects and fetches them through the shared
 * Api singleton. The constructor first gives every field a default (0, "", an empty list or false)
 * and then copies each key that is present in the JSON object, so no getter sees an unset field.
 * The static index and show methods build a URL, issue a GET with the caller's cache policy and
 * wrap the callback in a jdeferred promise. That promise is rejected with the request error, or
 * resolved with the ApiResponse after its result has been replaced by parsed Exercise objects.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The only constructor takes a parsed JSON object, and fields are reachable from outside only
 * through read-only getters.
 */
public class Exercise implements Serializable {

    /**
     * Defaults are assigned before any key is read, so a key that is missing or JSON null leaves
     * the default in place.
     */
    public Exercise(JSONObject json) {
        exerciseId = 0L;
        primaryMuscleGroupId = 0L;
        difficultyLevelId = 0L;
        trainerId = 0L;
        rank = 0;
        ratingsCount = 0;
        averageRepTime = 0;
        scoringDifficulty = 0;
        mechanicsTypeId = 0;
        rating = 0;
        name = "";
        difficultyLevel = "";
        pace = "";
        met = "";
        otherNames = "";
        thumbnail = "";
        cardioDistanceMetric = "";
        videoEmbedUrl = "";
        metricType = "";
        slug = "";
        defaultNotes = "";
        muscleGroups = new ArrayList<String>();
        types = new ArrayList<String>();
        tips = new ArrayList<String>();
        steps = new ArrayList<String>();
        variations = new ArrayList<String>();
        reps = false;
        weight = false;
        time = false;
        distance = false;
        isPublic = false;


        // fastjson's typed getters return null for an absent key or a JSON null, and that null is
        // the test; each value is then read a second time to assign it.
        if (json.getLong("id") != null) { exerciseId = json.getLong("id"); }
        if (json.getLong("primary_muscle_group_id") != null) { primaryMuscleGroupId = json.getLong("primary_muscle_group_id"); }
        if (json.getLong("difficulty_level_id") != null) { difficultyLevelId = json.getLong("difficulty_level_id"); }
        if (json.getLong("trainer_id") != null) { trainerId = json.getLong("trainer_id"); }
        if (json.getInteger("rank") != null) { rank = json.getInteger("rank"); }
        if (json.getInteger("ratings_count") != null) { ratingsCount = json.getInteger("ratings_count"); }
        if (json.getInteger("average_rep_time") != null) { averageRepTime = json.getInteger("average_rep_time"); }
        if (json.getInteger("scoring_difficulty") != null) { scoringDifficulty = json.getInteger("scoring_difficulty"); }
        if (json.getInteger("mechanics_type_id") != null) { mechanicsTypeId = json.getInteger("mechanics_type_id"); }
        if (json.getInteger("rating") != null) { rating = json.getInteger("rating"); }
        if (json.getString("name") != null) { name = json.getString("name"); }
        if (json.getString("difficulty_level") != null) { difficultyLevel = json.getString("difficulty_level"); }
        if (json.getString("pace") != null) { pace = json.getString("pace"); }
        if (json.getString("met") != null) { met = json.getString("met"); }
        if (json.getString("other_names") != null) { otherNames = json.getString("other_names"); }
        if (json.getString("thumbnail") != null) { thumbnail = json.getString("thumbnail"); }
        if (json.getString("cardio_distance_metric") != null) { cardioDistanceMetric = json.getString("cardio_distance_metric"); }
        if (json.getString("video_embed_url") != null) { videoEmbedUrl = json.getString("video_embed_url"); }
        // When both video keys are present, video_html_url is read second and overwrites
        // video_embed_url.
        if (json.getString("video_html_url") != null) { videoEmbedUrl = json.getString("video_html_url"); }
        if (json.getString("metric_type") != null) { metricType = json.getString("metric_type"); }
        // The slug comes from the cached_slug key, not from a key named slug.
        if (json.getString("cached_slug") != null) { slug = json.getString("cached_slug"); }
        if (json.getString("default_notes") != null) { defaultNotes = json.getString("default_notes"); }
        // Presence of each list key is tested with getString, but the value is read as an array; a
        // present array replaces the default list even when it is empty, and its elements are
        // copied in order as strings.
        if (json.getString("muscle_groups") != null) {
            muscleGroups = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("muscle_groups");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                muscleGroups.add(str_name);
            }
        }
        if (json.getString("types") != null) {
            types = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("types");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                types.add(str_name);
            }
        }
        if (json.getString("tips") != null) {
            tips = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("tips");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                tips.add(str_name);
            }
        }
        if (json.getString("steps") != null) {
            steps = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("steps");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                steps.add(str_name);
            }
        }
        if (json.getString("variations") != null) {
            variations = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("variations");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                variations.add(str_name);
            }
        }
        // Each flag stays false unless the JSON carries a non-null boolean for it.
        if (json.getBoolean("reps") != null) { reps = json.getBoolean("reps"); }
        if (json.getBoolean("weight") != null) { weight = json.getBoolean("weight"); }
        if (json.getBoolean("time") != null) { time = json.getBoolean("time"); }
        if (json.getBoolean("distance") != null) { distance = json.getBoolean("distance"); }
        // The public key is tested with getString but read with getBoolean.
        if (json.getString("public") != null) { isPublic = json.getBoolean("public"); }
    }

    /**
     * Lists exercises from the "exercises" path; params goes to Api.get exactly as given,
     * including null.
     */
    public static Promise index(Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String exercisePath = "exercises";
        String url = Api.getInstance().urlWithPath(exercisePath, null);

        // The callback settles the deferred exactly once: it rejects with the error if there is
        // one, and otherwise it resolves.
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse jsonResponse) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    // The response body is cast to a JSON array here, and each element is
                    // converted to an Exercise by Api.jsonArrayToList.
                    JSONArray json = (JSONArray) jsonResponse.getJson();
                    jsonResponse.setResult(Api.jsonArrayToList(json, Exercise.class));
                    // The promise resolves with the whole ApiResponse, not the list, so callers
                    // read the exercises through its result.
                    deferred.resolve(jsonResponse);
                }
            }
        });

        // The promise is returned at once and settles only when the Api callback runs.
        return deferred.promise();
    }

    /**
     * Fetches one exercise, addressed either by numeric id or by slug.
     */
    public static Promise show(final Object exerciseIdOrSlug, Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map becomes an empty map before it is passed to Api.get.
        if (params == null) { params = new HashMap<String, Object>(); }

        // The identifier is joined as text, so 42 gives "exercises/42" and "push-up" gives
        // "exercises/push-up".
        String exercisePath = "exercises/" + exerciseIdOrSlug;
        String url = Api.getInstance().urlWithPath(exercisePath, null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse jsonResponse) {
                if (e != null) {
                    deferred.reject(e);
                }
                else {
                    // The body is expected to be a single JSON object, which becomes the
                    // response's result as one Exercise.
                    JSONObject json = (JSONObject)jsonResponse.getJson();
                    jsonResponse.setResult(new Exercise(json));
                    deferred.resolve(jsonResponse);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Every field below is non-null once the constructor finishes, because each one starts at a
     * default and is overwritten only by a non-null value.
     */
    protected Long                  exerciseId;
    protected Long                  primaryMuscleGroupId;
    protected Long                  difficultyLevelId;
    protected Long                  trainerId;
    protected Integer               rank;
    protected Integer               ratingsCount;
    protected Integer               averageRepTime;
    protected Integer               scoringDifficulty;
    protected Integer               mechanicsTypeId;
    protected Integer               rating;
    protected String                name;
    protected String                difficultyLevel;
    protected String                pace;
    protected String                met;
    protected String                otherNames;
    protected String                thumbnail;
    protected String                cardioDistanceMetric;
    /**
     * Holds whichever video URL the constructor read last: video_html_url if present, otherwise
     * video_embed_url.
     */
    protected String                videoEmbedUrl;
    protected String                metricType;
    protected String                slug;
    protected String                defaultNotes;
    protected List<String>          muscleGroups;
    protected List<String>          types;
    protected List<String>          tips;
    protected List<String>          steps;
    protected List<String>          variations;
    protected Boolean               reps;
    protected Boolean               weight;
    protected Boolean               time;
    protected Boolean               distance;
    protected Boolean               isPublic;

    public Long getExerciseId() { return exerciseId; }
    public Long getPrimaryMuscleGroupId() { return primaryMuscleGroupId; }
    public Long getDifficultyLevelId() { return difficultyLevelId; }
    public Long getTrainerId() { return trainerId; }
    public Integer getRank() { return rank; }
    public Integer getRatingsCount() { return ratingsCount; }
    public Integer getAverageRepTime() { return averageRepTime; }
    public Integer getScoringDifficulty() { return scoringDifficulty; }
    public Integer getMechanicsTypeId() { return mechanicsTypeId; }
    public Integer getRating() { return rating; }
    public String getName() { return name; }
    public String getDifficultyLevel() { return difficultyLevel; }
    public String getPace() { return pace; }
    public String getMet() { return met; }
    public String getOtherNames() { return otherNames; }
    public String getThumbnail() { return thumbnail; }
    public String getCardioDistanceMetric() { return cardioDistanceMetric; }
    public String getVideoEmbedUrl() { return videoEmbedUrl; }
    public String getMetricType() { return metricType; }
    public String getSlug() { return slug; }
    public String getDefaultNotes() { return defaultNotes; }
    public List<String> getMuscleGroups() { return muscleGroups; }
    public List<String> getTypes() { return types; }
    public List<String> getTips() { return tips; }
    public List<String> getSteps() { return steps; }
    public List<String> getVariations() { return variations; }
    /**
     * Unlike the other flag getters, this one unboxes to a primitive boolean.
     */
    public boolean getIsPublic() { return isPublic; }
    public Boolean getReps() { return reps; }
    public Boolean getWeight() { return weight; }
    public Boolean getTime() { return time; }
    public Boolean getDistance() { return distance; }

    /**
     * A separator follows every type, including the last one, so ["Strength", "Cardio"] gives
     * "Strength / Cardio / " and an empty list gives "".
     */
    public String getTypeString() {
        List<String> types = getTypes();
        String ret = "";
        if (types != null) {
            for(String str : types)
                ret += str + " / ";
        }
        return ret;
    }


    /**
     * Uses the numeric id, not the slug; an exercise parsed without an id links to "/exercises/0".
     */
    public String getLink() {
        return Settings.webBaseUrl() + "/exercises/" + exerciseId;
    }

    /**
     * Puts the types first, then the difficulty level, and joins them with " / ", so ["Strength"]
     * and "Beginner" give the parts Strength, Beginner.
     */
    public  String exerciseSummary() {
        List<String> parts = new ArrayList<>();
        parts.addAll(types);
        // The difficulty level is added even when it is the default "", so it always takes the
        // final slot.
        parts.add(difficultyLevel);
        return StringUtils.join(parts," / ");
    }

}
