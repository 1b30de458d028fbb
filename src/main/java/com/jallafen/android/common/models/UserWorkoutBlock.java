/*
 * Holds one block of a workout parsed from a fastjson object, with its exercises built as
 * UserWorkoutBlockExercise objects in server order. Totals and exercise ids are gathered by asking
 * each exercise, and UserWorkout sums these across its blocks. blockSummary turns the name, rounds
 * and time into a short label. UserWorkout also uses whether that label is empty to decide whether
 * a workout has special blocks.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * User workout block.
 */
@SuppressWarnings("unused")
public class UserWorkoutBlock implements Serializable {

    /**
     * saveMetric and planBlockId stay null when their keys are missing, while the other fields
     * fall back to the defaults given here.
     */
    protected Boolean saveMetric;
    protected Long planBlockId;
    protected Long time = 0L;
    protected Long rounds = 0L;
    protected String name = "";
    protected String blockType = "";
    protected String instructions = "";
    protected ArrayList<UserWorkoutBlockExercise> exercises = new ArrayList<>();
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    /**
     * Every key is null-checked before assignment so missing keys keep their defaults. Timestamps
     * are in seconds and become Joda instants after being multiplied by 1000.
     */
    public UserWorkoutBlock(JSONObject data) {
        if (data.getBoolean("save_metric") != null) { saveMetric = data.getBoolean("save_metric"); }
        if (data.getLong("plan_block_id") != null) { planBlockId = data.getLong("plan_block_id"); }
        if (data.getLong("time") != null) { time = data.getLong("time"); }
        if (data.getLong("rounds") != null) { rounds = data.getLong("rounds"); }
        if (data.getString("name") != null) { name = data.getString("name"); }
        if (data.getString("block_type") != null) { blockType = data.getString("block_type"); }
        if (data.getString("instructions") != null) { instructions = data.getString("instructions"); }
        if (data.get("exercises") != null) {
            JSONArray exercisesArray = data.getJSONArray("exercises");
            for (int i = 0; i < exercisesArray.size(); i++) {
                JSONObject e = exercisesArray.getJSONObject(i);
                exercises.add(new UserWorkoutBlockExercise(e));
            }
        }
        if (data.getLong("created_at") != null) {
            Long timestamp = data.getLong("created_at");
            if (timestamp != null) createdAt = new DateTime((long) timestamp * 1000);
        }
        if (data.getLong("updated_at") != null) {
            Long timestamp = data.getLong("updated_at");
            if (timestamp != null) updatedAt = new DateTime((long) timestamp * 1000);
        }
    }

    public Boolean getSaveMetric() { return saveMetric; }
    public Long getPlanBlockId() { return planBlockId; }
    public Long getTime() { return time; }
    public Long getRounds() { return rounds; }
    public String getName() { return name; }
    public String getBlockType() { return blockType; }
    public String getInstructions() { return instructions; }
    public ArrayList<UserWorkoutBlockExercise> getExercises() { return exercises; }

    /**
     * The HashSet drops ids repeated within this block before they are copied into a list of
     * unspecified order.
     */
    public List<Long> allExerciseIds() {
        HashSet<Long> list = new HashSet<>();

        for (UserWorkoutBlockExercise exercise : exercises) {
            list.add(exercise.getExerciseId());
        }

        return new ArrayList(list);
    }

    /**
     * Every exercise is marked MEMBER. FIRST and LAST are added by identity comparison with the
     * list's ends, so a one-exercise block gets all three states, and an equal but separate object
     * gets only MEMBER.
     */
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExercise exercise) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);

        if (exercises != null && exercise == exercises.get(0)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        }

        if (exercises != null && exercise == exercises.get(exercises.size() - 1)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        }

        return states;
    }

    /**
     * Adds up each exercise's own count; a block with no exercises gives 0, and the reps total
     * works the same way.
     */
    public Integer totalNumberOfSets() {
        Integer total = 0;

        for (UserWorkoutBlockExercise exercise : exercises) {
            total += exercise.totalNumberOfSets();
        }

        return total;
    }

    public Integer totalNumberOfReps() {
        Integer total = 0;

        for (UserWorkoutBlockExercise exercise : exercises) {
            total += exercise.totalNumberOfReps();
        }

        return total;
    }

    /**
     * Names over 15 characters are cut to 15 plus an ellipsis, and a colon follows the name only
     * if rounds or time will be added. Time is held in seconds and converted to milliseconds for
     * DateUtils. For rounds 3 and time 60 the tail is "3 rds @ " plus the timer text plus "ea"
     * with no space; rounds 1 alone gives "1 rd"; time alone gives "Max circuits for " and the
     * timer text; an empty name with zero rounds and time gives an empty string.
     */
    public String blockSummary() {
        String summary = "";

        String name = this.name;
        if (name != null && name.length() > 15) {
            name = this.name.substring(0, 15) + "\u2026";
        }

        if (name != null && name.length() > 0) {
            summary = name;

            if (rounds > 0L || time > 0L) {
                summary += ": ";
            }
        }

        String times = DateUtils.getTimerTime(time * 1000L);
        String rd = (rounds == 1L) ? "rd" : "rds";
        String ea = (rounds > 1L) ? "ea" : "";

        if (rounds > 0L && time > 0L) {
            summary += rounds + " " + rd + " @ " + times + ea;
        } else if (rounds > 0L) {
            summary += rounds + " " + rd;
        } else if (time > 0L) {
            summary += "Max circuits for " + times;
        }

        return summary;
    }
}
