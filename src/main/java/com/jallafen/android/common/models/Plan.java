/*
 * Maps workout-plan records from the web API into Plan objects and fetches them through the shared
 * Api singleton. The constructor defaults every field, copies the JSON keys that are present and
 * builds one PlanWorkout per element of the workouts array. It then groups those workouts into a
 * nested week, day and workout structure. The static index and show methods issue a GET and return
 * a jdeferred promise, which resolves with the ApiResponse after its result has been replaced by
 * parsed Plan objects, or rejects with the request error.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Plan implements Serializable {

    /**
     * All fields get defaults before any JSON is read, so a missing key leaves 0, "", an empty
     * list or false.
     */
    public Plan(JSONObject json) {
        planId = 0L;
        gender = 0;
        rating = 0;
        recommendedLength = 0;
        recommendedDaysPerWeek = 0;
        name = "";
        planDescription = "";
        dietKeyword = "";
        videoUrl = "";
        difficultyLevel = "";
        smallPlanImage = "";
        largePlanImage = "";
        slug = "";
        days = new ArrayList<Integer>();
        objectives = new ArrayList<String>();
        workouts = new ArrayList<PlanWorkout>();
        // Stays an empty list unless a workouts key is present, because the grouping is built only
        // inside that branch.
        weeks = new ArrayList<List<List<PlanWorkout>>>();
        isPremium = false;
        isPublic = false;
        usesNewCreator = false;


        if (json.getLong("id") != null) { planId = json.getLong("id"); }
        if (json.getInteger("gender") != null) { gender = json.getInteger("gender"); }
        if (json.getInteger("rating") != null) { rating = json.getInteger("rating"); }
        if (json.getInteger("recommended_length") != null) { recommendedLength = json.getInteger("recommended_length"); }
        if (json.getInteger("recommended_days_per_week") != null) { recommendedDaysPerWeek = json.getInteger("recommended_days_per_week"); }
        if (json.getString("name") != null) { name = json.getString("name"); }
        if (json.getString("plan_description") != null) { planDescription = json.getString("plan_description"); }
        if (json.getString("diet_keyword") != null) { dietKeyword = json.getString("diet_keyword"); }
        if (json.getString("video_url") != null) { videoUrl = json.getString("video_url"); }
        if (json.getString("difficulty_level") != null) { difficultyLevel = json.getString("difficulty_level"); }
        if (json.getString("small_plan_image") != null) { smallPlanImage = json.getString("small_plan_image"); }
        if (json.getString("large_plan_image") != null) { largePlanImage = json.getString("large_plan_image"); }
        if (json.getString("slug") != null) { slug = json.getString("slug"); }
        // List keys are tested with json.get, so any non-null value counts as present, and it is
        // then read as an array.
        if (json.get("days") != null) {
            days = new ArrayList<Integer>();
            JSONArray temp = json.getJSONArray("days");
            for (int i = 0; i < temp.size(); i++) {
                Integer day = temp.getInteger(i);
                days.add(day);
            }
        }
        if (json.get("objectives") != null) {
            objectives = new ArrayList<String>();
            JSONArray temp = json.getJSONArray("objectives");
            for (int i = 0; i < temp.size(); i++) {
                String str_name = temp.getString(i);
                objectives.add(str_name);
            }
        }
        if (json.get("workouts") != null) {
            workouts = new ArrayList<>();
            JSONArray temp = json.getJSONArray("workouts");
            for (int i = 0; i < temp.size(); i++) {
                JSONObject elem_json = temp.getJSONObject(i);
                // Each array element must be a JSON object; it is parsed by the PlanWorkout
                // constructor and kept in server order.
                PlanWorkout workout = new PlanWorkout(elem_json);
                workouts.add(workout);
            }
            // generateWeeks reads the workouts field, so it has to run after this loop has filled
            // that field.
            weeks = generateWeeks();
        }
        if (json.getBoolean("premium") != null) { isPremium = json.getBoolean("premium"); }
        if (json.getBoolean("public") != null) { isPublic = json.getBoolean("public"); }
        if (json.getBoolean("uses_new_creator") != null) { usesNewCreator = json.getBoolean("uses_new_creator"); }
    }

    /**
     * Lists plans from the "workout-plans" path, and the whole ApiResponse is resolved with a list
     * of Plan objects as its result.
     */
    public static Promise index(Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String exercisePath = "workout-plans";
        String url = Api.getInstance().urlWithPath(exercisePath, null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse jsonResponse) {
                if (e != null) {
                    deferred.reject(e);
                } else {
                    JSONArray json = (JSONArray) jsonResponse.getJson();
                    jsonResponse.setResult(Api.jsonArrayToList(json, Plan.class));
                    deferred.resolve(jsonResponse);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Fetches one plan by id or slug; a null params map is swapped for an empty one first.
     */
    public static Promise show(final Object planIdOrSlug, Map<String, Object> params, final Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        if (params == null) { params = new HashMap<String, Object>(); }

        // For example, 7 gives "workout-plans/7" and "full-body" gives "workout-plans/full-body".
        String exercisePath = "workout-plans/" + planIdOrSlug;
        String url = Api.getInstance().urlWithPath(exercisePath, null);

        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable e, Api.ApiResponse jsonResponse) {
                if (e != null) {
                    deferred.reject(e);
                }
                else {
                    JSONObject json = (JSONObject)jsonResponse.getJson();
                    jsonResponse.setResult(new Plan(json));
                    deferred.resolve(jsonResponse);
                }
            }
        });

        return deferred.promise();
    }

    protected Long          planId;
    protected Integer       gender;
    protected Integer       rating;
    protected Integer       recommendedLength;
    protected Integer       recommendedDaysPerWeek;
    protected String        name;
    protected String        planDescription;
    protected String        dietKeyword;
    protected String        videoUrl;
    protected String        difficultyLevel;
    protected String        smallPlanImage;
    protected String        largePlanImage;
    protected String        slug;
    protected List<Integer> days;
    protected List<String>  objectives;
    protected List<PlanWorkout> workouts;
    /**
     * Outer index is the position among the distinct week values, middle index is the position
     * among that week's distinct day values, and inner lists hold the workouts themselves.
     */
    protected List<List<List<PlanWorkout>>> weeks;
    protected Boolean       isPremium;
    protected Boolean       isPublic;
    protected Boolean       usesNewCreator;

    public Long getPlanId() { return planId; }
    public String getName() { return name; }
    public String getPlanDescription() { return planDescription; }
    public String getDietKeyword() { return dietKeyword; }
    public String getVideoUrl() { return videoUrl; }
    public String getDifficultyLevel() { return difficultyLevel; }
    /**
     * Returns "" whenever StringUtils.stringNotNullOrEmpty rejects the stored value, and otherwise
     * returns the stored value.
     */
    public String getSmallPlanImage() { return StringUtils.stringNotNullOrEmpty(smallPlanImage)?this.smallPlanImage:""; }
    public String getLargePlanImage() { return StringUtils.stringNotNullOrEmpty(largePlanImage)?this.largePlanImage:""; }
    public String getSlug() { return slug; }
    public Integer getGender() { return gender; }
    public Integer getRating() { return rating; }
    public Boolean getIsPremium() { return isPremium; }
    public Boolean getIsPublic() { return isPublic; }
    public Boolean getUsesNewCreator() { return usesNewCreator; }
    public Integer getRecommendedLength() { return recommendedLength; }
    public Integer getRecommendedDaysPerWeek() { return recommendedDaysPerWeek; }
    /**
     * The null branch returns a new list that is not stored, so anything added to it is lost.
     */
    public List<Integer> getDays() {
        if (this.days!=null) {
            return days;
        }
        else {
            return new ArrayList<Integer>();
        }
    }
    public List<String> getObjectives() { return objectives; }
    public List<PlanWorkout> getWorkouts() {
        return workouts;
    }
    public List<List<List<PlanWorkout>>> getWeeks() { return weeks; }

    /**
     * Built from the numeric id, so a plan parsed without an id links to "/workout-plans/0".
     */
    public String getLink() {
        return Settings.webBaseUrl() + "/workout-plans/" + planId;
    }

    // Groups workouts by week, then by day; weeks and days in ascending order, each day's workouts sorted by day sort.
    private List<List<List<PlanWorkout>>> generateWeeks() {
        // Week value maps to a map from day value to the workouts on that day; HashMap gives no
        // order, so ordering is applied afterwards.
        Map<Long, Map<Long, List<PlanWorkout>>> weeks = new HashMap<>();
        for (PlanWorkout workout: workouts) {
            // Inner maps and lists are created the first time a week or day value is seen.
            if (weeks.get(workout.week)==null) {
                weeks.put(workout.week, new HashMap<>());
            }
            Map<Long, List<PlanWorkout>> day = weeks.get(workout.week);
            if (day.get(workout.day)==null) {
                day.put(workout.day, new ArrayList<>());
            }
            day.get(workout.day).add(workout);
        }

        List<List<List<PlanWorkout>>> res = new ArrayList<>();
        // Positions collapse any gaps between values: workouts in weeks 1 and 3 give two entries,
        // and index 1 holds week 3. For example, (week 2, day 1), (week 1, day 3) and (week 1, day
        // 1) give [[w1d1], [w1d3]] for the first entry and [[w2d1]] for the second.
        for (Long w : weeks.keySet().stream().sorted().collect(Collectors.toList())) {
            List<List<PlanWorkout>> ww = new ArrayList<>();
            Map<Long, List<PlanWorkout>> ws = weeks.get(w);
            for (Long d : ws.keySet().stream().sorted().collect(Collectors.toList())) {
                List<PlanWorkout> l = ws.get(d);
                // The sort happens in place on the grouped list, which then goes into the result
                // unchanged; the workouts field keeps its original order.
                Collections.sort(l, new Comparator<PlanWorkout>() {
                    @Override
                    public int compare(PlanWorkout lhs, PlanWorkout rhs) {
                        return lhs.getDaySort().compareTo(rhs.getDaySort());
                    }
                });
                ww.add(l);
            }
            res.add(ww);
        }
        return res;
    }



}
