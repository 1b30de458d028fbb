package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Class that holds information about a single exercise object for a workout
 */
public class PlanWorkoutBlockExercise implements Serializable {
    // region Properties
    // Workout object information
    protected Boolean saveMetric, eachSide;
    protected Long planExerciseId, exerciseId, planWorkoutId, repMaxExerciseId;
    protected Integer sets, hours, minutes, seconds, rest, sortOrder;
    protected String setsString, repsString, weightsString, timesString;
    protected String distancesString, name, repMaxCount, defaultDistanceUnitType, instructions;

    // List of available fields and alternative exercises
    protected ArrayList<String> fields;
    protected ArrayList<AltExercise> alternateExercises;

    // Rep max percentages if applicable
    protected ArrayList<Integer> repMaxPercentages;

    // Numbers used for summary
    protected List<Integer> repNumbers, timeNumbers;
    protected List<String> repStrings;
    protected List<Double> weightNumbers, distanceNumbers;
    // endregion


    // region Constructors
    /*
    Constructor that initializes an exercise object from JSON data.
     */
    public PlanWorkoutBlockExercise(JSONObject data) {
        // Strings start empty, so the generators and summaries never receive null for missing
        // keys.
        this.setsString = "";
        this.repsString = "";
        this.weightsString = "";
        this.timesString = "";
        this.distancesString = "";
        this.name = "";
        this.repMaxCount = "";
        this.defaultDistanceUnitType = "";
        this.instructions = "";

        // Lists start empty and non-null. The alternate sort-order loop, getRepMaxWeight and
        // exerciseSummary all call size() or contains() on them.
        this.alternateExercises = new ArrayList<>();
        this.repMaxPercentages = new ArrayList<>();
        this.fields = new ArrayList<>();

        this.repNumbers = new ArrayList<>();
        this.repStrings = new ArrayList<>();
        this.weightNumbers = new ArrayList<>();
        this.timeNumbers = new ArrayList<>();
        this.distanceNumbers = new ArrayList<>();

        this.eachSide = new Boolean(BooleanUtils.toBoolean("" + data.get("each_side")));
        this.exerciseId = new Double(NumberUtils.toDouble("" + data.get("exercise_id"), 0)).longValue();
        this.planWorkoutId = new Double(NumberUtils.toDouble("" + data.get("plan_workout_id"), 0)).longValue();
        this.repMaxExerciseId = new Double(NumberUtils.toDouble("" + data.get("rep_max_exercise_id"), 0)).longValue();
        // sort_order goes through toInt, so a value like "2.5" gives 0, unlike the other numeric
        // fields.
        this.sortOrder = new Double(NumberUtils.toInt("" + data.get("sort_order"), 0)).intValue();
        this.sets = new Double(NumberUtils.toDouble("" + data.get("sets"), 0)).intValue();
        this.hours = new Double(NumberUtils.toDouble("" + data.get("hours"), 0)).intValue();
        this.minutes = new Double(NumberUtils.toDouble("" + data.get("minutes"), 0)).intValue();
        this.seconds = new Double(NumberUtils.toDouble("" + data.get("seconds"), 0)).intValue();
        this.rest = new Double(NumberUtils.toDouble("" + data.get("rest"), 0)).intValue();
        // Only saveMetric and planExerciseId stay null when their keys are missing.
        if (data.getBoolean("save_metric") != null) this.saveMetric = data.getBoolean("save_metric");
        if (data.getLong("id") != null) this.planExerciseId = data.getLong("id");
        if (data.getString("name") != null) this.name = data.getString("name");
        if (data.getString("sets_string") != null) this.setsString = data.getString("sets_string");
        if (data.getString("reps_string") != null) this.repsString = data.getString("reps_string");
        if (data.getString("weight") != null) this.weightsString = data.getString("weight");
        if (data.getString("time") != null) this.timesString = data.getString("time");
        if (data.getString("distance") != null) this.distancesString = data.getString("distance");
        if (data.getString("rep_max_count") != null) this.repMaxCount = data.getString("rep_max_count");
        if (data.getString("distance_measurement") != null) this.defaultDistanceUnitType = data.getString("distance_measurement");
        if (data.getString("instructions") != null) this.instructions = data.getString("instructions");

        // Create alternate exercise entries
        if (data.getJSONArray("alternate_exercises") != null) {
            this.alternateExercises = new ArrayList<>();
            JSONArray altExercisesArray = data.getJSONArray("alternate_exercises");
            for (int i = 0; i < altExercisesArray.size(); i++) {
                JSONObject exerciseObject = (JSONObject) altExercisesArray.getJSONObject(i);
                AltExercise altExercise = new AltExercise(exerciseObject);
                alternateExercises.add(altExercise);
            }
        }

        // Populate repMaxPercentages if applicable
        if (data.getJSONArray("rep_max_percentages") != null) {
            this.repMaxPercentages = new ArrayList<>();
            JSONArray repMaxPercentagesArray = data.getJSONArray("rep_max_percentages");
            for (int i = 0; i < repMaxPercentagesArray.size(); i++) {
                Integer repMaxPercentage = repMaxPercentagesArray.getInteger(i);
                repMaxPercentages.add(repMaxPercentage);
            }
        }

        // Populate fields categories if applicable
        if (data.getJSONArray("fields") != null) {
            this.fields = new ArrayList<>();
            JSONArray fieldsArray = data.getJSONArray("fields");
            for (int i = 0; i < fieldsArray.size(); i++) {
                String fieldName = fieldsArray.getString(i);
                fields.add(fieldName);
            }
        }

        // Populate sort order for alternative exercise options
        for (int i = 0; i < alternateExercises.size(); i++) {
            alternateExercises.get(i).setSortOrder(sortOrder);
        }

        // Populate arrays that provide the raw numbers for each variable
        repNumbers = generateIntegerNumbers(repsString, sets);
        repStrings = generateFieldStrings(repsString, sets);
        // Weights are first computed for User.currentUser(). recalculateWeightNumbersForUser
        // recomputes them for another user.
        weightNumbers = generateWeightNumbers(weightsString, sets);
        timeNumbers = generateIntegerNumbers(timesString, sets);
        distanceNumbers = generateDoubleNumbers(distancesString, sets);
    }
    // endregion


    // region Properties
    public Boolean getSaveMetric() {
        return saveMetric;
    }

    public Boolean getEachSide() {
        return eachSide;
    }

    public Long getPlanExerciseId() {
        return planExerciseId;
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getPlanWorkoutId() {
        return planWorkoutId;
    }

    public Long getRepMaxExerciseId() {
        return repMaxExerciseId;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getHours() {
        return hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public Integer getRest() {
        return rest;
    }

    public String getSetsString() {
        return setsString;
    }

    public String getName() {
        return name;
    }

    public String getRepMaxCount() {
        return repMaxCount;
    }

    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }

    public String getInstructions() {
        return instructions;
    }

    public List<Double> getWeightNumbers() {
        return weightNumbers;
    }

    public List<Integer> getTimeNumbers() {
        return timeNumbers;
    }

    public List<Double> getDistanceNumbers() {
        return distanceNumbers;
    }

    public List<AltExercise> getAlternateExercises() {
        return alternateExercises;
    }

    public List<Integer> getRepMaxPercentages() { return repMaxPercentages; }

    public List<String> getFields() {
        return fields;
    }

    public List<Integer> getRepNumbers() {
        return repNumbers;
    }

    public List<String> getRepStrings() {
        return repStrings;
    }
    // endregion


    // region Position states of an exercise within its block
    public enum BlockCellState {
        NONE, FIRST, MEMBER, LAST
    }
    // endregion


    // region Returns the first number in a string segment representing how many sets in total (ex: 1-3 returns 1)
    /**
     * Returns the first number in a string segment representing how many sets in total (ex: 1-3 returns 1)
     *
     * @param setsDisplay String segment representing sets (ex: "1-3" or "3")
     * @return Integer to display for sets total
     */
    public static Integer extractSetsNumber(String setsDisplay) {
        // "1-3" gives 1, "3" gives 3, and non-numeric text gives 0. A null argument throws.
        if (setsDisplay.indexOf("-") >= 0) {
            String[] separated = setsDisplay.split("-");
            return NumberUtils.toInt(separated[0], 0);
        }
        return NumberUtils.toInt("" + setsDisplay, 0);
    }
    // endregion


    // region Used to populate number values for display into table one by one
    /**
     * Will generate an array of integers that are either the same value for number of sets specified or will populate
     * one by one in the case that numberString is a comma-separated string of integers
     *
     * @param numberString String containing integer value or comma-separated values
     * @param numberOfSets Integer containing number of sets for exercise
     * @return List of Integer representing values one by one based on sets count
     */
    public static List<Integer> generateIntegerNumbers(String numberString, Integer numberOfSets) {
        String validString = (numberString == null) ? "" : numberString;
        List<Integer> numberList = new ArrayList<Integer>();
        List<String> numberItemsList = Arrays.asList(validString.split(","));
        // Splitting "" yields [""]. That is replaced with "0" so every set gets 0.
        if (numberItemsList.size() == 1 && numberItemsList.get(0).length() == 0) {
            numberItemsList = new ArrayList<>(Arrays.asList("0"));
        }
        // The result always has numberOfSets entries. When there are fewer items than sets, the
        // first item is repeated: "10,8" with 4 sets gives [10, 8, 10, 10]. Extra items are
        // ignored.
        for (int i = 0; i < numberOfSets; i++) {
            String item = numberItemsList.get(0);
            if (i < numberItemsList.size()) item = numberItemsList.get(i);
            item = item.trim();
            // "-1" means 0. A range like "8-12" takes its lower bound, 8. A negative like "-5"
            // splits to an empty string, fails to parse and becomes 0.
            if (item.equals("-1")) item = "0";
            if (item.indexOf("-") >= 0) {
                item = item.split("-")[0];
            }
            // Any unparseable item becomes 0 instead of failing the whole list.
            try {
                int numberSeg = Integer.parseInt(item);
                numberList.add(numberSeg);
            } catch (Exception e) {
                numberList.add(0);
            }
        }
        return numberList;
    }

    /**
     * Will generate an array of Double values that are either the same value for number of sets specified or will populate each value
     * iteratively in the case that numberString is a comma-separated string of Double values
     *
     * @param numberString String containing either a single Double value or a comma-separated list of Double values
     * @param numberOfSets Integer containing number of sets for exercise
     * @return List of Double numbers denoting values for each set
     */
    public static List<Double> generateDoubleNumbers(String numberString, Integer numberOfSets) {
        String validString = (numberString == null) ? "" : numberString;
        List<Double> numberList = new ArrayList<Double>();
        List<String> numberItemsList = Arrays.asList(validString.split(","));
        if (numberItemsList.size() == 1 && numberItemsList.get(0).length() == 0) {
            numberItemsList = new ArrayList<>(Arrays.asList("0"));
        }
        for (int i = 0; i < numberOfSets; i++) {
            // This follows the same rules as generateIntegerNumbers but keeps decimals. For
            // example, "20.5,22.5" with 3 sets gives [20.5, 22.5, 20.5].
            String item = numberItemsList.get(0);
            if (i < numberItemsList.size()) item = numberItemsList.get(i);
            item = item.trim();
            if (item.equals("-1")) item = "0";
            if (item.indexOf("-") >= 0) {
                item = item.split("-")[0];
            }
            try {
                double numberSeg = Double.parseDouble(item);
                numberList.add(numberSeg);
            } catch (Exception e) {
                numberList.add(0.0);
            }
        }
        return numberList;
    }

    /**
     * Will generate an array of String values that are either the same value for number of sets specified or will populate each value
     * iteratively in the case that fieldString is a comma-separated string of String values
     *
     * @param fieldString String containing either a single value or a comma-separated list of values
     * @param numberOfSets Integer containing number of sets for exercise
     * @return List of String denoting values for each set
     */
    public static List<String> generateFieldStrings(String fieldString, Integer numberOfSets) {
        String validString = (fieldString == null) ? "" : fieldString;
        List<String> stringList = new ArrayList<String>();
        List<String> fieldItemsList = Arrays.asList(validString.split(","));
        if (fieldItemsList.size() == 1 && fieldItemsList.get(0).length() == 0) {
            fieldItemsList = new ArrayList<>(Arrays.asList("0"));
        }
        // Items are kept as text, so a range like "8-12" stays intact for display. An empty string
        // still becomes "0".
        for (int i = 0; i < numberOfSets; i++) {
            String item = fieldItemsList.get(0);
            if (i < fieldItemsList.size()) item = fieldItemsList.get(i);
            item = item.trim();
            stringList.add(item);
        }
        return stringList;
    }

    /**
     * Will generate an array of Double values that are either the same value for number of sets specified or will populate each value
     * iteratively in the case that weightString is a comma-separated string of Double values.
     * In the case that rep max percentages exist for this exercise, the current user's rep max weight is used
     * to calculate the weights.
     *
     * @param weightString String containing either a single Double value or a comma-separated list of Double values
     * @param numberOfSets Integer containing number of sets for exercise
     * @return List of Double numbers denoting values for each set
     */
    public List<Double> generateWeightNumbers(String weightString, Integer numberOfSets) {
        return generateWeightNumbers(weightString, numberOfSets, User.currentUser());
    }

    public List<Double> generateWeightNumbers(String weightString, Integer numberOfSets, User currentUser) {
        List<Double> sourceWeights = generateDoubleNumbers(weightString, numberOfSets);
        List<Double> calculatedWeights = new ArrayList<>();
        // This is 0 when the exercise has no percentages or the user has no matching rep max. In
        // that case every set uses the plain weights.
        Integer repMaxWeight = getRepMaxWeight(currentUser);
        for (int i=0; i < numberOfSets; i++) {
            // If there are rep max percentages, use that version rather than the hardcoded one
            if (this.repMaxPercentages.size() > i && repMaxWeight > 0) {
                Integer repMaxPercentage = this.repMaxPercentages.get(i);
                calculatedWeights.add(
                    repMaxWeight * (repMaxPercentage / 100.0)
                );
            } else if (i < sourceWeights.size()) {
                calculatedWeights.add(sourceWeights.get(i));
            } else {
                calculatedWeights.add(new Double(NumberUtils.toDouble(weightString)));
            }
        }
        return calculatedWeights;
    }

    // Returns the given user's rep max weight for this exercise and rep count, or 0 if there is none
    public Integer getRepMaxWeight(User currentUser) {
        Integer repMaxWeight = 0;
        // Without percentages, the user is never read, so currentUser may be null only in that
        // case.
        if (this.repMaxPercentages.size() < 1) return repMaxWeight;
        List<User.UserRepMax> userRepMaxes = currentUser.getRepMaxes();
        if (userRepMaxes == null) return repMaxWeight;
        for (User.UserRepMax userRepMax : userRepMaxes) {
            // First, make sure the exercises are matching up
            if (userRepMax.exerciseId.equals(this.repMaxExerciseId)) {
                // Next, make sure that reps are exact match for the # of reps for query
                if (this.repMaxCount != null && !this.repMaxCount.isEmpty() && userRepMax.reps.equals(new Long(this.repMaxCount))) {
                    // The first match wins, and its weight is truncated. For example, 102.5
                    // becomes 102.
                    repMaxWeight = userRepMax.weight.intValue();
                    break;
                }
            }
        }
        return repMaxWeight;
    }

    // endregion


    /**
     * Go through and recalculate weight numbers based on the given user's parameters
     *
     * @param currentUser user whose rep maxes are used for the calculation
     */
    public void recalculateWeightNumbersForUser(User currentUser) {
        // Only the weights depend on the user. Reps, times and distances are left as parsed.
        this.weightNumbers = generateWeightNumbers(this.weightsString, this.sets, currentUser);
    }


    // Use the available exercise fields to construct a summary
    public String exerciseSummary() {
        // An exercise with zero sets has an empty summary.
        if (sets < 1) return "";
        String setsLabel = sets > 1 ? "sets" : "set";
        // The label uses the raw sets string, while the loop count uses the parsed sets. For
        // example, "3-5" displays as "3-5 sets: " over 3 sets.
        String summary = setsString + " " + setsLabel + ": ";
        List<String> setDescriptions = new ArrayList<>();

        for (int i=0; i< sets; i++) {
            List<String> setSummaries = new ArrayList<>();
            if (this.fields.contains("reps") && this.repStrings != null && i < this.repStrings.size()) {
                setSummaries.add(this.repStrings.get(i));
            }
            if (fields.contains("weight") && i < weightNumbers.size()) {
                Double weightNumber = weightNumbers.get(i);
                // A weight of 0 is omitted, so a set with reps "10" and no weight reads just "10".
                if (weightNumber > 0) {
                    setSummaries.add(MetricConversionStrategy.displayWeightValue(weightNumber) + " " + MetricConversionStrategy.displayWeightUnit(weightNumber));
                }
            }
            // timeNumbers always has one entry per set, so get(i) stays in range when sets has not
            // changed since parsing.
            if (fields.contains("time") && timeNumbers.size() > 0) {
                Integer timeNumber = timeNumbers.get(i);
                if (timeNumber > 0) {
                    setSummaries.add(DateUtils.getTimeString(new Double(timeNumber)));
                }
            }
            if (fields.contains("distance") && distanceNumbers.size() > 0) {
                setSummaries.add(MetricConversionStrategy.displayDistanceValue(distanceNumbers.get(i), this.defaultDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(this.defaultDistanceUnitType));
            }
            // Values within one set are joined with " x ", and sets are joined with ", ". A set
            // with no shown fields adds an empty entry.
            String joinedSummary = StringUtils.join(setSummaries, " x ");
            setDescriptions.add(joinedSummary);
        }
        String setsSummary = StringUtils.join(setDescriptions, ", ");
        summary += setsSummary;
        return summary;
    }
}
