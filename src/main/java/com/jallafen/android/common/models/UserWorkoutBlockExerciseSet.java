/*
 * Reads one logged set from JSON, keeping numeric and flag defaults when keys are absent, and
 * formats it for display. setSummary depends on the field list the owning exercise passes through
 * setFields: until then the list is empty and no values are added. The weight, time and distance
 * values go through MetricConversionStrategy and DateUtils for their shown form.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One logged set of a workout exercise: reps, weight (lbs), time (s), distance (ft) and the unit
 * it was entered in, with the points and record flags the server gave it.
 */
public class UserWorkoutBlockExerciseSet implements Serializable {
    protected Long reps = 0L;
    protected Double weight = 0.0;
    protected Long time = 0L;
    protected Double distance = 0.0;
    /**
     * Left null when distance_measurement is absent, and passed as is to the distance formatting.
     */
    protected String distanceMeasurement;
    protected Long index = 0L;
    protected Long points = 0L;
    protected Boolean pr = false;
    protected Boolean sr = false;
    /**
     * The exercise's field tokens ("reps", "weight", "time", "distance"); the exercise hands its own
     * list to each set.
     */
    protected List<String> fields = new ArrayList<>();

    public UserWorkoutBlockExerciseSet(JSONObject json) {
        if (json.getLong("reps") != null) {
            this.reps = json.getLong("reps");
        }
        if (json.getDouble("weight") != null) {
            this.weight = json.getDouble("weight");
        }
        if (json.getLong("time") != null) {
            this.time = json.getLong("time");
        }
        if (json.getDouble("distance") != null) {
            this.distance = json.getDouble("distance");
        }
        if (json.getString("distance_measurement") != null) {
            this.distanceMeasurement = json.getString("distance_measurement");
        }
        if (json.getLong("index") != null) {
            this.index = json.getLong("index");
        }
        if (json.getLong("points") != null) {
            this.points = json.getLong("points");
        }
        if (json.getBoolean("pr") != null) {
            this.pr = json.getBoolean("pr");
        }
        if (json.getBoolean("sr") != null) {
            this.sr = json.getBoolean("sr");
        }
    }

    public Long getReps() {
        return this.reps;
    }

    public Double getWeight() {
        return this.weight;
    }

    public Long getTime() {
        return this.time;
    }

    public Double getDistance() {
        return this.distance;
    }

    public String getDistanceMeasurement() {
        return this.distanceMeasurement;
    }

    /**
     * The Long index is unboxed into a primitive here.
     */
    public long getIndex() {
        return this.index;
    }

    public Boolean getPr() {
        return this.pr;
    }

    public Boolean getSr() {
        return this.sr;
    }

    public List<String> getFields() {
        return this.fields;
    }

    /**
     * Stores the given list itself, so it is shared with the caller and later changes to it change
     * what setSummary prints.
     */
    public void setFields(ArrayList<String> fields) {
        this.fields = fields;
    }

    /**
     * The values of the exercise's fields joined by " x ", e.g. "10 x 50 lbs".
     */
    public String setSummary() {
        List<String> list = new ArrayList<>();
        // Values are added in a fixed order, reps, weight, time, distance, whatever the order of
        // the field list; a field token not among these four adds nothing.
        if (this.fields.contains("reps")) {
            list.add("" + this.reps);
        }
        if (this.fields.contains("weight")) {
            list.add(MetricConversionStrategy.displayWeightValue(this.weight) + " " + MetricConversionStrategy.displayWeightUnit(this.weight));
        }
        if (this.fields.contains("time")) {
            // Adding 0.0 widens the Long seconds to a double for getTimeString.
            list.add(DateUtils.getTimeString(this.time + 0.0));
        }
        if (this.fields.contains("distance")) {
            list.add(MetricConversionStrategy.displayDistanceValue(this.distance, this.distanceMeasurement) + " " + MetricConversionStrategy.displayDistanceUnit(this.distanceMeasurement));
        }
        return StringUtils.join(list, " x ");
    }

    public String pointsSummary() {
        // Singular only for exactly one point: 1 gives "1 pt", 0 gives "0 pts" and 12 gives "12
        // pts".
        return this.points + " " + ((this.points == 1) ? "pt" : "pts");
    }
}
