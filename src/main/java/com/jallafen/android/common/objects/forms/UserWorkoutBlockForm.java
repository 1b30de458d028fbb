/*
 * Holds one workout block as an editable, serializable form, built either from a plan block or
 * from a saved user block, each paired with an exercise catalog and per-exercise history. Both
 * constructors copy the block settings, then wrap each source exercise in a
 * UserWorkoutBlockExerciseForm matched to its catalog Exercise by id. Later calls can append
 * exercises, fill in difficulty levels, align view counts and build a short text summary. clone
 * makes a deep copy by a serialization round trip, and toJSON nests each exercise form's JSON
 * under "exercises_attributes".
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable matters here because clone writes the whole object graph, so every exercise form
 * reachable from exercises must also be serializable.
 */
public class UserWorkoutBlockForm implements Serializable {
    /**
     * blockSummary multiplies this by 1000L before passing it to DateUtils.getTimerTime; both time
     * and rounds are unboxed there, so they must be non-null when it runs.
     */
    protected Long time = 0L;
    protected Long rounds = 0L;
    protected String name = "";
    protected String blockType = "normal";
    protected String instructions = "";

    protected List<UserWorkoutBlockExerciseForm> exercises = new ArrayList<>();
    /**
     * Has no default; toJSON writes "save_metric" only when this is non-null.
     */
    protected Boolean saveMetric;
    /**
     * Carried over from the source block and sent as "plan_block_id" only when non-null; equals
     * ignores it.
     */
    private Long planBlockId;

    public UserWorkoutBlockForm() {
    }

    /**
     * The lookup map is keyed by exercise id, so a duplicate id keeps the later Exercise. A plan
     * exercise whose id is not in the list gets a null Exercise. Unlike the user-block
     * constructor, this one iterates the list without a null check, so the list must not be null.
     */
    public UserWorkoutBlockForm(PlanWorkoutBlock planWorkoutBlock,
                                List<Exercise> exercises,
                                Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        this.saveMetric = planWorkoutBlock.getSaveMetric();
        this.planBlockId = planWorkoutBlock.getPlanBlockId();
        this.time = planWorkoutBlock.getTime();
        this.rounds = planWorkoutBlock.getRounds();
        this.name = planWorkoutBlock.getName();
        this.blockType = planWorkoutBlock.getBlockType();
        this.instructions = planWorkoutBlock.getInstructions();

        Map<Long, Exercise> exerciseMap = new HashMap<>();
        for(Exercise ex : exercises) {
            exerciseMap.put(ex.getExerciseId(), ex);
        }

        this.exercises = new ArrayList<>();
        for(PlanWorkoutBlockExercise planWorkoutBlockExercise : planWorkoutBlock.getExercises()) {
            Exercise exercise = exerciseMap.get(planWorkoutBlockExercise.getExerciseId());
            UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm = new UserWorkoutBlockExerciseForm(planWorkoutBlockExercise, exercise, exerciseHistory);
            this.exercises.add(userWorkoutBlockExerciseForm);
        }
    }

    /**
     * A null exercise list is tolerated: the map stays empty, and every exercise form then
     * receives a null Exercise.
     */
    public UserWorkoutBlockForm(UserWorkoutBlock userWorkoutBlock,
                                List<Exercise> exercises,
                                Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        this.saveMetric = userWorkoutBlock.getSaveMetric();
        this.planBlockId = userWorkoutBlock.getPlanBlockId();
        this.time = userWorkoutBlock.getTime();
        this.rounds = userWorkoutBlock.getRounds();
        this.name = userWorkoutBlock.getName();
        this.blockType = userWorkoutBlock.getBlockType();
        this.instructions = userWorkoutBlock.getInstructions();

        Map<Long, Exercise> exerciseMap = new HashMap<>();
        if(exercises != null) {
            for(Exercise ex : exercises) {
                exerciseMap.put(ex.getExerciseId(), ex);
            }
        }

        this.exercises = new ArrayList<>();
        for(UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlock.getExercises()) {
            Exercise exercise = exerciseMap.get(userWorkoutBlockExercise.getExerciseId());
            UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm = new UserWorkoutBlockExerciseForm(userWorkoutBlockExercise, exercise, exerciseHistory);
            this.exercises.add(userWorkoutBlockExerciseForm);
        }
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getRounds() {
        return rounds;
    }

    public void setRounds(Long rounds) {
        this.rounds = rounds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public  String getBlockType() {
        return blockType;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public  List<UserWorkoutBlockExerciseForm> getExercises() {
        return exercises;
    }

    /**
     * Collects primary and alternate ids into a HashSet, so repeats collapse and the order is
     * unspecified; exercises 5 (alternates 7 and 5) and 7 give the two ids 5 and 7.
     */
    public List<Long> allExerciseIds() {
        Set<Long> ids = new HashSet<>();

        for(UserWorkoutBlockExerciseForm exercise : exercises) {
            ids.add(exercise.getExerciseId());

            for (AltExercise altExercise : exercise.getAllAlternateExercises()) {
                ids.add(altExercise.getExerciseId());
            }
        }

        return new ArrayList<>(ids);
    }

    /**
     * Position is tested by reference identity, not equals, so the argument must be the same
     * instance held in exercises. A one-exercise block gets MEMBER, FIRST and LAST. The list must
     * be non-empty, because get(0) is called on it.
     */
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExerciseForm exercise) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);

        if(this.exercises != null && exercise == exercises.get(0)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        }

        if(this.exercises != null && exercise == exercises.get(exercises.size()-1)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        }

        return states;
    }

    /**
     * New forms are appended after any existing exercises, and their difficulty level is copied
     * straight from each catalog Exercise.
     */
    public void addExercises(List<Exercise> theExercises, Map<Long, UserWorkoutBlockExercise> exerciseHistory) {
        for(Exercise ex : theExercises) {
            UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm = new UserWorkoutBlockExerciseForm(ex, exerciseHistory);
            userWorkoutBlockExerciseForm.difficultyLevelId = ex.getDifficultyLevelId();
            this.exercises.add(userWorkoutBlockExerciseForm);
        }
    }

    /**
     * Precondition: exMap must hold an entry for every exercise id in the block, because the
     * lookup result is dereferenced directly.
     */
    public void fillExercises(Map<Long, Exercise> exMap) {
        for(UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : this.exercises) {
            Long id = userWorkoutBlockExerciseForm.getExerciseId();
            userWorkoutBlockExerciseForm.difficultyLevelId = exMap.get(id).getDifficultyLevelId();
        }
    }

    /**
     * The first pass finds the largest count and the second applies it to every exercise, so
     * counts 1, 3 and 2 all become 3; an empty block changes nothing.
     */
    public void updateBlockViewCounts() {
        Integer maxCount = 0;
        for(UserWorkoutBlockExerciseForm exercise : exercises) {
            maxCount = Math.max(maxCount, exercise.getBlockViewCount());
        }

        for(UserWorkoutBlockExerciseForm exercise : exercises) {
            exercise.setBlockViewCount(maxCount);
        }
    }

    /**
     * Builds the label from the name and the round and time counts. For example, name "Upper Body
     * Strength Circuit", 3 rounds and time 60 give "Upper Body Stre…: 3 rds @ " followed by the
     * formatted time and then "ea".
     */
    public String blockSummary() {
        String blockName = this.name;

        // Names longer than 15 characters keep their first 15 and gain an ellipsis character.
        if(blockName != null && blockName.length() > 15)
            blockName = blockName.substring(0, 15) + "\u2026";

        String summary = "";
        if(blockName != null && blockName.length() > 0) {
            summary = summary + blockName;
            // The colon is added only when a rounds or time part will follow, so a block with both
            // at zero shows just its name.
            if (this.rounds > 0 || this.time > 0) {
                summary = summary + ": ";
            }
        }

        String timeStr = DateUtils.getTimerTime(time * 1000L);
        // Exactly one round uses "rd"; "ea" is appended after the time only when there is more
        // than one round.
        String suffix = (rounds.longValue() == 1L) ? "rd" : "rds";
        String middle = (rounds > 1L) ? "ea" : "";

        if (rounds > 0 && time > 0) {
            summary = summary + rounds + " " + suffix + " @ " + timeStr + middle;
        } else if (rounds > 0) {
            summary = summary + rounds + " " + suffix;
        } else if (time > 0) {
            // Time with zero rounds reads as a timed circuit, "Max circuits for " followed by the
            // formatted time.
            summary = summary + "Max circuits for " + timeStr;
        }

        return summary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutBlockForm that = (UserWorkoutBlockForm) o;

        // Only time, rounds, name and blockType take part; exercises, instructions, saveMetric and
        // planBlockId do not affect equality.
        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (rounds != null ? !rounds.equals(that.rounds) : that.rounds != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(blockType != null ? !blockType.equals(that.blockType) : that.blockType != null);
    }

    // Deep copy through serialization
    @Override
    public UserWorkoutBlockForm clone() {
        // Any failure, such as an object in the graph that cannot be serialized, is logged under
        // an empty tag and yields null, so callers must handle a null copy.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream in = new ObjectInputStream(bis);

            return (UserWorkoutBlockForm) in.readObject();
        }
        catch (Exception e) {
            Log.e("", e.getMessage() + "");
            Log.e("", Log.getStackTraceString(e) + "");
        }

        return null;
    }

    public JSON toJSON() {
        // Keys are snake_case, and the nested exercises go under "exercises_attributes".
        JSONObject attributes = new JSONObject();

        attributes.put("name", this.name);
        attributes.put("rounds", this.rounds);
        attributes.put("time", this.time);
        attributes.put("block_type", this.blockType);
        attributes.put("instructions", this.instructions);

        JSONArray exerciseForms = new JSONArray();
        // Adding the array before filling it works because the map holds the same JSONArray
        // reference that the loop below adds to.
        attributes.put("exercises_attributes", exerciseForms);

        if(this.saveMetric != null)
            attributes.put("save_metric", this.saveMetric);

        if(this.planBlockId != null)
            attributes.put("plan_block_id", this.planBlockId);

        for(UserWorkoutBlockExerciseForm exercise : this.exercises) {
            JSON json = exercise.toJSON();
            exerciseForms.add(json);
        }

        return attributes;
    }

}
