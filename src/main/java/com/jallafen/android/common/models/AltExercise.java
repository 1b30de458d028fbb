/*
 * Holds one workout exercise, built either from a PlanWorkoutBlockExercise or from a parsed JSON
 * map. It turns the exercise-wide strings for reps, weight, time and distance into lists with one
 * entry per set. Both constructors first copy or parse the raw fields and then derive the lists,
 * so the lists reflect only the strings present at construction. The one setter, for sort order,
 * does not rebuild them. exerciseSummary reads those lists together with the fields list to render
 * a one-line text description of every set.
 */
package com.jallafen.android.common.models;

import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class AltExercise implements Serializable {
    private Long exerciseId;
    private String setsString;
    private String repsString;
    private String weightsString;
    private String timesString;
    private String distancesString;
    private Integer sets;
    private Integer rest;
    private Integer sortOrder;
    private String name;
    private String label;
    private String notes;
    private String defaultDistanceUnitType;
    /**
     * Names of the measurements shown for this exercise. exerciseSummary renders reps, weight,
     * time or distance only when the matching name "reps", "weight", "time" or "distance" is in
     * this list.
     */
    private List<String> fields;
    /**
     * Per-set lists that the constructors fill from the matching strings. exerciseSummary reads
     * them by set index.
     */
    protected List<Integer> repNumbers = new ArrayList<>();
    protected List<String> repStrings = new ArrayList<>();
    protected List<Double> weightNumbers = new ArrayList<>();
    protected List<Integer> timeNumbers = new ArrayList<>();
    protected List<Double> distanceNumbers = new ArrayList<>();

    public Long getExerciseId() {
        return exerciseId;
    }

    public Integer getSets() {
        return sets;
    }

    public Integer getRest() {
        return rest;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getName() { return name; }

    public String getLabel() {
        return label;
    }

    public String getNotes() {
        return notes;
    }

    public List<String> getRepStrings() {
        return repStrings;
    }

    public List<Integer> getRepNumbers() {
        return repNumbers;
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

    public String getDefaultDistanceUnitType() {
        return defaultDistanceUnitType;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public AltExercise(PlanWorkoutBlockExercise block) {
        this.exerciseId = block.exerciseId;
        this.setsString = block.setsString;
        this.repsString = block.repsString;
        this.weightsString = block.weightsString;
        this.timesString = block.timesString;
        this.distancesString = block.distancesString;
        this.sets = block.sets;
        this.rest = block.rest;
        this.sortOrder = block.sortOrder;
        this.name = block.name;
        // A copied block always gets the label "Default", while the JSON constructor takes the
        // label from the map.
        this.label = "Default";
        this.setsString = block.setsString;
        this.repsString = block.repsString;
        this.notes = block.instructions;
        this.defaultDistanceUnitType = block.defaultDistanceUnitType;
        this.fields = block.fields;
        // Derivation runs after every raw field is copied, because each generator needs both the
        // source string and the set count.
        this.repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(this.repsString, this.sets);
        this.repStrings = PlanWorkoutBlockExercise.generateFieldStrings(this.repsString, this.sets);
        this.weightNumbers = generateWeightNumbers(this.weightsString, this.sets);
        this.timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(this.timesString, this.sets);
        this.distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(this.distancesString, this.sets);
    }

    public AltExercise(Map<String, Object> json) {
        // String concatenation turns a missing key into "null", which does not parse, so id, rest
        // and sortOrder fall back to 0 when absent. For example, an id of 42 becomes "42" and
        // parses to 42.
        this.exerciseId = NumberUtils.toLong(""+json.get("id"), 0l);
        this.sets = PlanWorkoutBlockExercise.extractSetsNumber(""+json.get("sets"));
        this.rest = NumberUtils.toInt(""+json.get("rest"), 0);
        this.sortOrder = NumberUtils.toInt(""+json.get("sortOrder"), 0);

        if(json.containsKey("name")) {
            name = (String)json.get("name");
        }

        if(json.containsKey("label")) {
            label = (String)json.get("label");
        }

        if(json.containsKey("instructions")) {
            notes = (String)json.get("instructions");
        }

        // The sets value is read twice: it is parsed into the set count above, and kept here as
        // the raw text that exerciseSummary prints at the start of its output.
        if(json.containsKey("sets")) {
            setsString = ""+json.get("sets");
        }

        if(json.containsKey("reps")) {
            repsString = ""+json.get("reps");
        }

        if(json.containsKey("weight")) {
            weightsString = ""+json.get("weight");
        }

        if(json.containsKey("time")) {
            timesString = ""+json.get("time");
        }

        if(json.containsKey("distances")) {
            distancesString = ""+json.get("distances");
        }

        if(json.containsKey("distanceMeasurement")) {
            defaultDistanceUnitType =  (String)json.get("distanceMeasurement");
        }

        if(json.containsKey("fields")) {
            fields = (List)json.get("fields");
        }

        // A missing reps value or "-1" becomes "0" before the per-set lists are built. Weight,
        // time and distance strings get no such default.
        if(repsString == null || repsString.equals("-1")) {
            repsString = "0";
        }

        this.repNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(this.repsString, this.sets);
        this.repStrings = PlanWorkoutBlockExercise.generateFieldStrings(this.repsString, this.sets);
        this.weightNumbers = generateWeightNumbers(this.weightsString, this.sets);
        this.timeNumbers = PlanWorkoutBlockExercise.generateIntegerNumbers(this.timesString, this.sets);
        this.distanceNumbers = PlanWorkoutBlockExercise.generateDoubleNumbers(this.distancesString, this.sets);
    }

    private List<Double> generateWeightNumbers(String weightStrings, Integer numberOfSets) {
        List<Double> weightNumbers = new ArrayList<>();

        double weightNumber = NumberUtils.toDouble(weightStrings);

        for (int i = 0; i < numberOfSets; i++) {
            weightNumbers.add(new Double(weightNumber));
        }

        return weightNumbers;
    }

    /**
     * Starts with "<setsString> set(s): ". Each set then becomes one part, its enabled
     * measurements joined with " x ", and the parts are joined with ", ". With setsString "3",
     * sets 3, fields [reps, weight], reps "10" for each set and weight 135, the result is "3 sets:
     * 10 x 135.0, 10 x 135.0, 10 x 135.0".
     */
    public String exerciseSummary() {
        // The plural is used only when sets is above 1, so 0 or 1 sets read "set".
        String summary = this.setsString + " " + ((this.sets > 1) ? "sets" : "set") + ": ";
        List<String> summaryParts = new ArrayList<>();
        for (int i = 0; i < this.sets; i++) {
            List<String> setSummary = new ArrayList<>();

            // Each size check stops a list shorter than the set count from throwing. A set past
            // the end of a list simply leaves that value out.
            if(this.fields.contains("reps") && this.repStrings.size() > i) {
                setSummary.add(this.repStrings.get(i));
            }
            if(this.fields.contains("weight") && this.weightNumbers.size() > i) {
                setSummary.add(this.weightNumbers.get(i) + "");
            }
            if(this.fields.contains("time") && this.timeNumbers.size() > i) {
                // Time values are widened to Double because DateUtils.getTimeString is called with
                // a Double here.
                setSummary.add((DateUtils.getTimeString(new Double(this.timeNumbers.get(i)))));
            }
            if(this.fields.contains("distance") && this.distanceNumbers.size() > i) {
                setSummary.add((MetricConversionStrategy.displayDistanceValue(this.distanceNumbers.get(i), this.defaultDistanceUnitType)) + " " +
                        MetricConversionStrategy.displayDistanceUnit(this.defaultDistanceUnitType));
            }

            // A set with no rendered values is dropped entirely rather than leaving an empty part
            // between commas.
            if(setSummary.size() > 0) {
                summaryParts.add(Joiner.on(" x ").join(setSummary));
            }
        }
        summary += Joiner.on(", ").join(summaryParts);

        return summary;
    }

}
