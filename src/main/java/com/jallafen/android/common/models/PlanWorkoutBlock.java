package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that holds information about a single block in a prescribed plan workout object
 */
public class PlanWorkoutBlock implements Serializable {
    // region Properties
    // Block information
    protected Boolean saveMetric;
    /**
     * time and rounds default to 0 so blockSummary can compare them without null checks.
     * planBlockId stays null when "id" is missing.
     */
    protected Long planBlockId, time = 0L, rounds = 0L;
    protected String name = "", blockType = "", instructions = "";

    // List of exercise objects that belong to this block
    protected List<PlanWorkoutBlockExercise> exercises = new ArrayList<>();
    // endregion


    // region Constructors
    public PlanWorkoutBlock(JSONObject data) {
        // Each field is overwritten only when its key is present, so missing keys keep the
        // defaults above.
        if (data.getBoolean("save_metric") != null) this.saveMetric = data.getBoolean("save_metric");
        if (data.getLong("id") != null) this.planBlockId = data.getLong("id");
        if (data.getLong("time") != null) this.time = data.getLong("time");
        if (data.getLong("rounds") != null) this.rounds = data.getLong("rounds");
        if (data.getString("name") != null) this.name = data.getString("name");
        if (data.getString("block_type") != null) this.blockType = data.getString("block_type");
        if (data.getString("instructions") != null) this.instructions = data.getString("instructions");

        // Create workout exercise entries
        if (data.get("exercises") != null) {
            // Exercises keep the JSON array order. blockStates relies on that order to mark FIRST
            // and LAST.
            this.exercises = new ArrayList<>();
            JSONArray exerciseArray = data.getJSONArray("exercises");
            for (int i = 0; i < exerciseArray.size(); i++) {
                JSONObject exerciseObject = (JSONObject) exerciseArray.getJSONObject(i);
                PlanWorkoutBlockExercise exercise = new PlanWorkoutBlockExercise(exerciseObject);
                this.exercises.add(exercise);
            }
        }
    }
    // endregion


    // region Properties
    public Boolean getSaveMetric() {
        return saveMetric;
    }

    public Long getPlanBlockId() {
        return planBlockId;
    }

    public Long getTime() {
        return time;
    }

    public Long getRounds() {
        return rounds;
    }

    public String getName() {
        return name;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getInstructions() {
        return instructions;
    }

    public List<PlanWorkoutBlockExercise> getExercises() {
        return exercises;
    }
    // endregion


    // region Retrieve supporting related objects
    // Returns the distinct ids of all exercises, including alternate exercises
    public List<Long> allExerciseIds() {
        // The set drops duplicates, for example an id that appears both as a main exercise and as
        // an alternate. The returned list does not keep JSON order.
        Set<Long> exerciseIds = new HashSet<>();
        for (PlanWorkoutBlockExercise exercise : exercises) {
            exerciseIds.add(exercise.getExerciseId());
            for (AltExercise alt : exercise.getAlternateExercises()) {
                exerciseIds.add(alt.getExerciseId());
            }
        }
        return new ArrayList<>(exerciseIds);
    }
    // endregion


    // region Block cell states of an exercise within this block
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(PlanWorkoutBlockExercise aExercise) {
        // Every exercise is a MEMBER. A block with a single exercise is marked both FIRST and
        // LAST. The match uses identity (==), so aExercise must be the same instance held in
        // getExercises(). An empty exercise list makes get(0) throw.
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
        if (exercises != null && aExercise == exercises.get(0)) states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        if (exercises != null && aExercise == exercises.get(exercises.size() - 1)) states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        return states;
    }
    // endregion


    /**
     * Go through and recalculate weight numbers of exercises based on the given user's parameters
     *
     * @param currentUser user whose rep maxes are used for the calculation
     */
    public void recalculateWeightNumbersForUser(User currentUser) {
        for (PlanWorkoutBlockExercise pwBlockExercise : this.exercises) {
            pwBlockExercise.recalculateWeightNumbersForUser(currentUser);
        }
    }

    /**
     * Returns an abbreviated summary of the block
     *
     * @return abbreviated summary string of block
     */
    public String blockSummary() {
        // region Determine the name of the block
        String name = this.name;
        // Names longer than 15 characters are cut to 15 plus an ellipsis. For example, a
        // 20-character name becomes 16 characters.
        if (name != null && name.length() > 15) {
            name = name.substring(0, 15) + "\u2026";
        }
        String summaryString = "";
        if (name != null && name.length() > 0) {
            summaryString += name;
            // The colon is added only when a rounds or time part will follow it.
            if (rounds > 0 || time > 0) {
                summaryString += ": ";
            }
        }
        // endregion

        String timerTime = DateUtils.getTimerTime(time * 1000);
        String roundsString = rounds == 1 ? "rd" : "rds";
        // "ea" is added only for more than one round. For example, rounds 3 and time 60 give "3
        // rds @ <timer>ea".
        String perRoundString = rounds > 1 ? "ea" : "";
        if (rounds > 0 && time > 0) {
            summaryString += rounds + " " + roundsString + " @ " + timerTime + perRoundString;
        } else if (rounds > 0) {
            summaryString += rounds + " " + roundsString;
        } else if (time > 0) {
            // A time with no rounds gives "Max circuits for <timer>". If both rounds and time are
            // 0, only the name (or "") is returned.
            summaryString += "Max circuits for " + timerTime;
        }
        return summaryString;
    }
}
