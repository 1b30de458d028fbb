/*
 * Holds one logged workout as an editable form and turns it into the JSON the app queues for
 * upload. A constructor fills it from a stored UserWorkout, from a blank user and date, or from a
 * PlanWorkout template. The UserWorkout and PlanWorkout constructors also wrap each source block
 * in a UserWorkoutBlockForm. Edits go through setters, the reflective get and set, addExercises
 * and updateBlockState, and calculateTotals rebuilds the sums from every block exercise. toJson
 * flattens the form, including a nested blocks_attributes array. saveToOfflineQueue merges that
 * JSON into workouts.json through saved() and save(), replacing any earlier entry with the same
 * workout_id.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.AppObject;
import com.lorretor.android.util.StringUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Equality uses only the id field inherited from AppObject, so two forms with the same id are
 * equal even if their contents differ.
 */
@Ignore
public class UserWorkoutFormObject extends AppObject {

    private Long userId;
    /**
     * Zero means no plan workout. getPlanWorkoutId turns zero into null, and toJson sends null
     * unless the value is above zero.
     */
    private long plan_workout_id;
    /**
     * Zero when the source has no plan id. The getter boxes it, so callers see 0 rather than null.
     */
    private long workout_plan_id;
    /**
     * Set only when an active UserPlan holds the plan workout. Otherwise it stays 0, and toJson
     * still sends 0 because a primitive is never null.
     */
    private long userPlanId;
    private long userWorkoutId;
    private long totalTime;
    private long calories;
    private long points;
    private double distance;
    private double weight;
    /**
     * Zero when the source has no gym. toJson sends any value of zero or more, so 0 goes out as a
     * real id rather than null.
     */
    private long gymId;
    /**
     * A negative mood means none was picked, and toJson then sends mood as null.
     */
    private long mood = -1L;
    private String notes;

    // workoutDate is kept as a LocalDate (year, month, day only); loggedAt is a full DateTime.
    private LocalDate workoutDate;
    /**
     * toJson calls getMillis on this value, so every constructor must leave it non-null.
     */
    private DateTime loggedAt;

    private double bodyWeight;
    protected String timeZone;
    private boolean favorite;

    //timer properties
    private Long totalTimerRunningSince;
    /**
     * The timer fields are only stored and read back here, and no method in this class starts or
     * stops a timer.
     */
    private int totalTimerState = 0;
    private Long restTimerRunningSince;

    public Long getTotalTimerRunningSince() {
        return totalTimerRunningSince;
    }

    public void setTotalTimerRunningSince(Long totalTimerRunningSince) {
        this.totalTimerRunningSince = totalTimerRunningSince;
    }

    public int getTotalTimerState() {
        return totalTimerState;
    }

    public void setTotalTimerState(int totalTimerState) {
        this.totalTimerState = totalTimerState;
    }

     public Long getRestTimerRunningSince() {
        return restTimerRunningSince;
    }

    public void setRestTimerRunningSince(Long restTimerRunningSince) {
        this.restTimerRunningSince = restTimerRunningSince;
    }

    //totals
    public Long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public double getDistance() {
        return distance;
    }

    public long getCalories() {
        return calories;
    }

    public double getWeight() {
        return weight;
    }

    public long getPoints() {
        return points;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns true unless some block has a non-null, non-empty exercise list. For example, two
     * blocks with empty lists still count as empty.
     */
    public boolean isEmpty() {
        if (blocks != null) {
            for (UserWorkoutBlockForm block : blocks) {
                if (block.getExercises() != null && block.getExercises().size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public double getBodyWeight() {
        return bodyWeight;
    }

    public void setBodyWeight(double bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Only the getter sanitizes the text. toJson sends the raw notes field.
     */
    public String getNotes() {
        return StringUtils.stringSanitize(notes);
    }

    public LocalDate getWorkoutDate() {
        return this.workoutDate;
    }

    public List<UserWorkoutBlockForm> getBlocks() {
        return blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserWorkoutFormObject that = (UserWorkoutFormObject) o;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        return true;
    }

    public Long getWorkoutPlanId() {
        return workout_plan_id;
    }

    /**
     * Maps the stored 0 (or any non-positive id) back to null, so callers can tell when a workout
     * is not from a plan.
     */
    public Long getPlanWorkoutId() {
        return plan_workout_id > 0 ? plan_workout_id : null;
    }

    //uw id
    public long getUserWorkoutId() {
        return userWorkoutId;
    }

    public void setUserWorkoutId(long userWorkoutId) {
        this.userWorkoutId = userWorkoutId;
    }

    //userId

    public Long getUserId() {
        return userId;
    }

    public Boolean getRx() {
        return isRx;
    }

    public String getWorkoutType() {
        return workoutType;
    }

    public String getScoreType() {
        return scoreType;
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public Double getScoreValueOne() {
        return scoreValueOne;
    }

    public Double getScoreValueTwo() {
        return scoreValueTwo;
    }

    public void setScoreValueOne(Double value) {
        this.scoreValueOne = value;
    }

    public void setScoreValueTwo(Double value) {
        this.scoreValueTwo = value;
    }




    protected String workoutType;
    protected String scoreType;
    protected Long timeLimit;
    protected Double scoreValueOne;
    protected Double scoreValueTwo;
    protected String instructions = "";
    private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<>();
    protected ArrayList<Long> buddys = new ArrayList<>();
    protected Boolean isRx;
    /**
     * Becomes true once any block has a non-empty block type or summary. updateBlockState
     * recomputes it after blocks change.
     */
    private Boolean hasSpecialBlocks = false; // this is a property that keeps track of if instead, there is more info to show per block


    //explicitly create our workout object from a userWorkout
    public UserWorkoutFormObject(final UserWorkout userWorkout, List<Exercise> exercises, Map<Long, UserWorkoutBlockExercise> exerciseHist) {
        userId = userWorkout.getUserId();
        userWorkoutId = userWorkout.getUserWorkoutId();
        workout_plan_id = userWorkout.getWorkoutPlanId() == null ? 0 : userWorkout.getWorkoutPlanId();
        plan_workout_id = userWorkout.getPlanWorkoutId() == null ? 0 : userWorkout.getPlanWorkoutId();

        totalTime = userWorkout.getTotalTime();
        calories = userWorkout.getTotalCalories();
        points = userWorkout.getTotalPoints();
        distance = userWorkout.getTotalDistance();
        weight = userWorkout.getTotalWeight();

        gymId = userWorkout.getGymId() != null ? userWorkout.getGymId() : 0;
        mood = userWorkout.getMood();
        name = userWorkout.getName();
        notes = userWorkout.getNotes();
        buddys = userWorkout.getBuddys();
        workoutDate = userWorkout.getWorkoutDate();
        loggedAt = userWorkout.getLoggedAt();
        timeZone = userWorkout.getTimeZone();
        favorite = userWorkout.getFavorite();

        this.isRx = userWorkout.getRx();
        this.workoutType = userWorkout.getWorkoutType();
        this.scoreType = userWorkout.getScoreType();
        this.timeLimit = userWorkout.getTimeLimit();
        this.scoreValueOne = userWorkout.getScoreValueOne();
        this.scoreValueTwo = userWorkout.getScoreValueTwo();
        this.instructions = userWorkout.getInstructions();

        // NEED to check to see if we are in a user plan
        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);
        if (userPlan != null && userPlan.getIsActive()) {
            userPlanId = userPlan.getUserPlanId();
        }

        ArrayList<UserWorkoutBlockForm> newBlocks = new ArrayList<>();
        for (UserWorkoutBlock workoutBlock : userWorkout.getBlocks()) {
            UserWorkoutBlockForm newBlock = new UserWorkoutBlockForm(workoutBlock, exercises, exerciseHist);
            newBlocks.add(newBlock);
            // Once a special block has been found, later blocks are not tested and the flag stays
            // true.
            if (!this.hasSpecialBlocks) {
                this.hasSpecialBlocks = newBlock.getBlockType().length() > 0 || newBlock.blockSummary().length() > 0;
            }
        }
        blocks = newBlocks;
    }

    /**
     * Starts an empty workout for the chosen day: no blocks, Rx on and type "block", with both
     * plan ids left at 0.
     */
    public UserWorkoutFormObject(Long userId, DateTime selectedDateTime, String name) {
        populateWorkoutDateFromLocalDate(selectedDateTime);
        populateLoggedAtFromLocalDate(selectedDateTime);

        this.userId = userId;
        // Records the device's current time zone ID, not the zone of selectedDateTime.
        this.timeZone = Calendar.getInstance().getTimeZone().getID();
        this.name = name;
        this.isRx = true;
        this.workoutType = "block";
    }

    /**
     * Builds a fresh log from a plan template. Score values stay null, and userWorkoutId stays 0,
     * so saving treats this as a new entry.
     */
    public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> exercisesFrom, Map<Long, UserWorkoutBlockExercise> exerciseHist, Long userId, DateTime selectedDateTime) {
        populateWorkoutDateFromLocalDate(selectedDateTime);
        populateLoggedAtFromLocalDate(selectedDateTime);

        this.userId = userId;
        plan_workout_id = planWorkout.getPlanWorkoutId();
        workout_plan_id = planWorkout.getPlanId();
        name = planWorkout.getName();
        timeZone = Calendar.getInstance().getTimeZone().getID();
        favorite = false;
        isRx = true;
        this.workoutType = planWorkout.getWorkoutType();
        this.scoreType = planWorkout.getScoreType();
        this.timeLimit = planWorkout.getTimeLimit();
        this.instructions = planWorkout.getInstructions();

        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);
        if (userPlan != null && userPlan.getIsActive()) {
            userPlanId = userPlan.getUserPlanId();
        }

        // instead we can just populate exercies and blocks from what is there from the plan workout.
        this.blocks = new ArrayList<>();
        for (PlanWorkoutBlock planBlock : planWorkout.getBlocks()) {
            // Each plan block becomes a user block form, and the passed history map supplies
            // earlier results per exercise.
            UserWorkoutBlockForm userBlock = new UserWorkoutBlockForm(planBlock, exercisesFrom, exerciseHist);
            blocks.add(userBlock);
            if (!this.hasSpecialBlocks) {
                this.hasSpecialBlocks = userBlock.getBlockType().length() > 0  || userBlock.blockSummary().length() > 0;
            }
        }

    }

    /**
     * Throws NullPointerException if workoutDate or loggedAt is null. Both dates are sent as whole
     * seconds, because the millisecond values are divided by 1000 and truncated (for example,
     * 1,500 ms becomes 1).
     */
    public JSONObject toJson() {

        // The calendar day is pinned to midnight UTC, so the server gets the same day number
        // whatever the device's zone.
        DateTime workoutDateTime = this.workoutDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
        Long workoutDateUTCSeconds = workoutDateTime.getMillis()/1000;

        JSONObject dictionary = new JSONObject();
        // Top level keys
        addToDictionary(dictionary, "user_id", userId);
        addToDictionary(dictionary, "workout_id", userWorkoutId);
        addToDictionary(dictionary, "via_logger", true);
        addToDictionary(dictionary, "completed", true);
        addToDictionary(dictionary, "name", name);
        addToDictionary(dictionary, "notes", notes);
        addToDictionary(dictionary, "workout_date", workoutDateUTCSeconds);
        addToDictionary(dictionary, "logged_at", loggedAt.getMillis()/ 1000);
        addToDictionary(dictionary, "time_zone", timeZone);
        addToDictionary(dictionary, "provider", "android");
        addToDictionary(dictionary, "user_plan_id", userPlanId);
        addToDictionary(dictionary, "body_weight", bodyWeight);
        addToDictionary(dictionary, "total_workout_time", totalTime);
        addToDictionary(dictionary, "favorite", favorite);

        addToDictionary(dictionary, "entry_type", this.workoutType);
        addToDictionary(dictionary, "score_type", this.scoreType);
        addToDictionary(dictionary, "time_limit", this.timeLimit);
        addToDictionary(dictionary, "score_value", this.scoreValueOne);
        addToDictionary(dictionary, "score_value_two", this.scoreValueTwo);
        addToDictionary(dictionary, "instructions", this.instructions);

        // Rx is only meaningful for scored workouts, so the key is omitted when there is no score
        // type.
        if (this.scoreType != null) {
            addToDictionary(dictionary, "rx", this.isRx);
        }

        // The key is first put as an explicit null so it exists even when there is no plan id.
        // save writes with WriteMapNullValue, so these nulls survive into the file.
        dictionary.put("plan_workout_id", null);
        if (plan_workout_id > 0) {
            addToDictionary(dictionary, "plan_workout_id", plan_workout_id);
        }

        dictionary.put("gym_id", null);
        if (gymId >= 0) {
            addToDictionary(dictionary, "gym_id", gymId);
        }

        dictionary.put("mood", null);
        if (mood >= 0) {
            addToDictionary(dictionary, "mood", mood);
        }

        dictionary.put("buddys", null);
        if (buddys != null && buddys.size() > 0) {
            JSONArray buddyArrayJson = new JSONArray();
            for (int i = 0; i < buddys.size(); i++) {
                buddyArrayJson.add(buddys.get(i));
            }
            dictionary.put("buddys", buddyArrayJson);
        }

        // Blocks are serialized in list order through each block's own toJSON.
        dictionary.put("blocks_attributes", new JSONArray());
        for (UserWorkoutBlockForm block : blocks) {
            ((JSONArray) dictionary.get("blocks_attributes")).add(block.toJSON());
        }

        return dictionary;
    }

    /**
     * Resets the sums and then adds up every exercise in every block, after each exercise
     * recalculates its own totals. Points start from a base of 25, so exercises worth 10 and 5
     * points give 40. totalTime is left untouched.
     */
    public void calculateTotals() {
        // need to recalc the totals
        weight = 0;
        calories = 0;
        points = 25;
        distance = 0;
        for (UserWorkoutBlockForm block : blocks) {
            for (UserWorkoutBlockExerciseForm exercise : block.exercises) {
                exercise.calculateTotals();
                weight += exercise.getTotalWeight();
                calories += exercise.getTotalCalories();
                points += exercise.getTotalPoints();
                distance += exercise.getDistance();
            }
        }
    }


    /**
     * getDeclaredField looks only at fields declared on the runtime class itself, so inherited
     * fields such as name cannot be read this way. Every failure gives null, which cannot be told
     * apart from a field whose value is null.
     */
    public Object get(String propName) {
        try {
            Field field = getClass().getDeclaredField(propName);
            field.setAccessible(true);
            return field.get(this);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * With forceAccess true, FieldUtils.writeField searches superclasses too, so set can reach
     * fields that get cannot. A wrong name or a value of the wrong type returns false instead of
     * throwing.
     */
    public Boolean set(String propName, Object propValue) {
        try {
            FieldUtils.writeField(this, propName, propValue, true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Creates an empty block when there are none, so there is always a last block. New exercises
     * always land in the last block.
     */
    public void addExercises(List<Exercise> exercisesFromServer, Map<Long, UserWorkoutBlockExercise> exerciseHist) {

        // block logic, need to add a block if one is not present
        if (blocks.size() < 1) {
            UserWorkoutBlockForm workoutBlock = new UserWorkoutBlockForm();
            blocks.add(workoutBlock);
        }

        // add the exercises to the block
        blocks.get(blocks.size() - 1).addExercises(exercisesFromServer, exerciseHist);

        //we must recalculate the counts and total when we add an exercise
        calculateTotals();
    }



    /**
     * Delegates to each block, which looks up its exercises by id in the given map.
     */
    public void fillExercises(Map<Long, Exercise> myExercisesDict) {
        // Fill the block exercises with the full exercise objects.
        for (UserWorkoutBlockForm block : blocks) {
            block.fillExercises(myExercisesDict);
        }
    }

    /**
     * The HashSet removes ids repeated across blocks, so the returned order is not the block
     * order.
     */
    public List<Long> allExerciseIds() {
        HashSet<Long> idsInBlocks = new HashSet<>();
        for (UserWorkoutBlockForm block : blocks) {
            idsInBlocks.addAll(block.allExerciseIds());
        }
        return new ArrayList<>(idsInBlocks);
    }

    /**
     * The flag is cleared first so that removing special blocks can turn it off. Every block's
     * view counts are updated, even after the flag has turned true.
     */
    public void updateBlockState() {
        this.hasSpecialBlocks = false;
        for (UserWorkoutBlockForm block : blocks) {
            block.updateBlockViewCounts();
            if (!this.hasSpecialBlocks) {
                this.hasSpecialBlocks = block.getBlockType().length() > 0  || block.blockSummary().length() > 0;
            }
        }
    }

    public void populateWorkoutDateFromLocalDate(DateTime localDate) {
        workoutDate = localDate.toLocalDate();
    }

    /**
     * Combines the chosen day with the current time of day in the default zone. For example, if
     * the clock reads 9:30, 34,200,000 ms are added to that day's start.
     */
    public void populateLoggedAtFromLocalDate(DateTime localDate) {
        // start of the given day plus the current time of day
        Long beginningOfDayMillis = localDate.toLocalDate().toDateTimeAtStartOfDay().getMillis();

        Integer millisecondsThroughoutDay = DateTime.now().millisOfDay().get();

        loggedAt = new DateTime(beginningOfDayMillis + millisecondsThroughoutDay);
    }

    /**
     * Makes a deep copy through Java serialization, so it works only if every object reachable
     * from this form is serializable. On any failure it logs the error and returns null.
     */
    @Override
    public UserWorkoutFormObject clone() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (UserWorkoutFormObject) ois.readObject();
        } catch (Exception e) {
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Leaves nulls out of the dictionary, and toJson relies on this to omit unset optional fields.
     */
    private void addToDictionary(JSONObject dictionary, String key, Object value) {
        if (value != null) {
            dictionary.put(key, value);
        }
    }

    /**
     * Rewrites the whole queue each time: it reads every entry, drops at most one with the same
     * workout_id, appends the new JSON and writes the list back. Entries with id 0 skip the
     * removal, so several new workouts can wait in the queue.
     */
    public void saveToOfflineQueue() {

        List<Map<String, Object>> allSavedWorkouts = saved();

        //now remove any on disk that have the userWorkoutId
        if (userWorkoutId > 0) {
            for (Map<String, Object> offlineWorkout : allSavedWorkouts) {
                // parsed ids may come back as Integer or Long
                if (((Number) offlineWorkout.get("workout_id")).longValue() == userWorkoutId) {
                    allSavedWorkouts.remove(offlineWorkout);
                    // Breaking right after the removal avoids the ConcurrentModificationException
                    // that the for-each loop would throw on its next step.
                    break;
                }
            }
        }

        //finally add the new map
        allSavedWorkouts.add(toJson());

        UserWorkoutFormObject.save(allSavedWorkouts);
    }

    /**
     * Reads workouts.json from the app files directory. A missing or unreadable file is logged to
     * Log and Crashlytics and gives an empty list.
     */
    public static List<Map<String, Object>> saved() {

        File filesDir = Application.getInstance().getFilesDir();
        File myFile = new File(filesDir, "workouts.json");

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader bufferedReader =  new BufferedReader(new FileReader(myFile));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            bufferedReader.close();
        }
        catch (Exception e) {
            Log.e(UserWorkoutFormObject.class.getSimpleName(), e.getMessage());
            Log.e(UserWorkoutFormObject.class.getSimpleName(), "" + e.getStackTrace());
            FirebaseCrashlytics.getInstance().log("" + e.getMessage());
            FirebaseCrashlytics.getInstance().log("" + e.getStackTrace());
        }

        // An empty or absent file returns a new list that callers can add to.
        if (text.length() < 1) {
            return new ArrayList<>();
        }

        // fastjson parses a top-level array into a JSONArray, which is a List whose object entries
        // are JSONObjects, and JSONObject implements Map.
        List storedJson = (List) JSON.parse(text.toString());
        return storedJson;
    }

    /**
     * Overwrites the file with the full list. WriteMapNullValue keeps keys whose value is null,
     * such as plan_workout_id or mood.
     */
    public static void save(List<Map<String, Object>> allSavedWorkouts) {

        String text = JSON.toJSONString(allSavedWorkouts, SerializerFeature.WriteMapNullValue);

        File filesDir = Application.getInstance().getFilesDir();
        File myFile = new File(filesDir, "workouts.json");

        try {
            FileOutputStream stream = new FileOutputStream(myFile);
            // getBytes uses the platform default charset, and saved reads the file back with
            // FileReader, which also uses that default.
            stream.write(text.getBytes());
            stream.close();
        }
        catch (Exception e) {
            Log.e(UserWorkoutFormObject.class.getSimpleName(), e.getMessage());
            Log.e(UserWorkoutFormObject.class.getSimpleName(), "" + e.getStackTrace());
            FirebaseCrashlytics.getInstance().log("" + e.getMessage());
            FirebaseCrashlytics.getInstance().log("" + e.getStackTrace());
        }
    }

}
