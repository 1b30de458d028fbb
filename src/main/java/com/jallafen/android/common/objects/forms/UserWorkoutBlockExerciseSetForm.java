/*
 * Holds the editable values of one exercise set: reps, weight, time, distance and the distance
 * unit. It is built empty, from argument bundles or from a stored set model. The `fields` list
 * decides which values appear in the two text summaries and take part in suggestion matching.
 * Distance parsing and unit cycling branch on whether the current user uses metric, and each unit
 * string picks a conversion constant. Points come from calculateTotals through the point strategy,
 * clone copies the form by serialization for reuse, and toJSON exports the measured values.
 */
package com.jallafen.android.common.objects.forms;

import android.os.Bundle;
import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@Ignore
public class UserWorkoutBlockExerciseSetForm implements Serializable {
    /**
     * Marked with PIArg, as are total_weight, exerciseSetTime and targetTime; the Bundle
     * constructor passes this object to PowerInflater.loadBundle before deriving weight.
     */
    @PIArg
    private double distance;

    /**
     * Used only to derive the per-rep weight in the Bundle constructor, and in equals and
     * hashCode.
     */
    @PIArg
    private double total_weight;
    private double weight;

    private Integer repNumber = 0;

    private String id;

    /**
     * Kept as separate text from repNumber; only the set constructor syncs the two, and
     * suggestionSummary shows this text rather than the number.
     */
    private String repDisplay = "0";

    @PIArg
    private double exerciseSetTime;
    private long hours;
    private long minutes;
    private long secs;
    private int number;
    /**
     * Zero until calculateTotals runs; no setter exists, so the point strategy is the only source
     * of a nonzero value.
     */
    private long points;
    private boolean isPr;
    private boolean isSr;
    private boolean eachSide;
    /**
     * One-based, derived from the stored set's index in the set constructor.
     */
    private Long exerciseSetNum;
    private Long exerciseSetRestTime;
    private List<String> fields;
    /**
     * The branches below recognize "miles", "yards" and "feet". The default and set constructors
     * never leave it null, and the setter ignores null.
     */
    private String currentDistanceUnitType;

    @PIArg
    private double targetTime;

    /**
     * Cleared on every clone so a copied set starts unlogged.
     */
    private boolean didLogTime = false;

    /**
     * Compared in equals but left out of hashCode.
     */
    private UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus mStatus = UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED;

    public UserWorkoutBlockExerciseSetForm() {
        fields = new ArrayList<>();
        currentDistanceUnitType = "miles";
    }

    public UserWorkoutBlockExerciseSetForm(Bundle args){
        fields = new ArrayList<>();
        currentDistanceUnitType = "miles";
        PowerInflater.loadBundle(this, args);
        // A reps count of 0 falls back to a divisor of 1, so total_weight 100 with reps 10 gives
        // weight 10, and with reps 0 gives weight 100.
        this.weight = this.total_weight / (this.repNumber == 0 ? 1 : repNumber );
        // Overrides any targetTime the bundle supplied.
        this.targetTime = 0;
    }

    public UserWorkoutBlockExerciseSetForm(UserWorkoutBlockExerciseSet set) {
        this.repNumber = set.getReps().intValue();
        this.repDisplay = "" + this.repNumber;
        this.weight = set.getWeight();
        // longValue drops any fractional part the stored time carries before it widens back to
        // double.
        this.exerciseSetTime = set.getTime().longValue();
        this.distance = set.getDistance();
        // The target starts equal to the stored time.
        this.targetTime = set.getTime().longValue();
        // Index 0 becomes set number 1.
        this.exerciseSetNum = set.getIndex() + 1L;
        this.currentDistanceUnitType = set.getDistanceMeasurement();
        this.points = 0;
        this.fields = set.getFields();
        // A stored set with no unit falls back to miles, matching the other constructors.
        if(this.currentDistanceUnitType == null){
            this.currentDistanceUnitType = "miles";
        }
    }


    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Integer getRepNumber() {
        return repNumber;
    }

    public String getRepDisplay(){
        return repDisplay;
    }

    public void setRepNumber(Integer repNumber) {
        this.repNumber = repNumber;
    }

    public void setRepDisplay(String display){
        this.repDisplay = display;
    }

    public double getExerciseSetTime() {
        return exerciseSetTime;
    }

    public void setExerciseSetTime(double exerciseSetTime) {
        this.exerciseSetTime = exerciseSetTime;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getDistance() {
        // The BigDecimal is built from the exact binary value of the double, so 3.14159 becomes
        // 3.14 but 2.675 becomes 2.67. The stored field stays unrounded for equals, toJSON and
        // displayDistanceValue.
        BigDecimal bd = new BigDecimal(distance);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getPoints() {
        return points;
    }

    public double getTargetTime() {
        return targetTime;
    }

    public void setTargetTime(double targetTime) {
        this.targetTime = targetTime;
    }

    public boolean isPr() {
        return isPr;
    }

    public boolean isSr() {
        return isSr;
    }

    public boolean getDidLogTime(){
        return this.didLogTime;
    }

    public boolean getEachSide() {
        return this.eachSide;
    }

    public void setDidLogTime(boolean didLogTime) {
        this.didLogTime = didLogTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setExerciseSetNum(Long exerciseSetNum) {
        this.exerciseSetNum = exerciseSetNum;
    }

    public Long getExerciseSetNum(){
        return this.exerciseSetNum;
    }

    public Long getExerciseSetRestTime(){
        return this.exerciseSetRestTime;
    }

    public void setExerciseSetRestTime(Long restTime) {
        this.exerciseSetRestTime = restTime;
    }

    public List<String> getFields(){
        return this.fields;
    }

    public void setFields(List<String> fields){
        this.fields = fields;
    }

    public void setCurrentDistanceUnitType(String distance){
        if(distance != null)
            this.currentDistanceUnitType = distance;
    }

    public String getCurrentDistanceUnitType(){
        return this.currentDistanceUnitType;
    }

    public void setEachSide(boolean eachSide) {
        this.eachSide = eachSide;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutBlockExerciseSetForm that = (UserWorkoutBlockExerciseSetForm) o;

        if (!Objects.equals(exerciseSetNum, that.exerciseSetNum)) return false;
        if (Double.compare(that.distance, distance) != 0) return false;
        if (hours != that.hours) return false;
        if (isPr != that.isPr) return false;
        if (isSr != that.isSr) return false;
        if (minutes != that.minutes) return false;
        if (didLogTime != that.didLogTime) return false;
        if (eachSide != that.eachSide) return false;
        if (number != that.number) return false;
        if (points != that.points) return false;
        if (!Objects.equals(repNumber, that.repNumber)) return false;
        if (secs != that.secs) return false;
        if (Double.compare(that.exerciseSetTime, exerciseSetTime) != 0) return false;
        if (Double.compare(that.total_weight, total_weight) != 0) return false;
        if (weight != that.weight) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (mStatus != that.mStatus) return false;
        return targetTime == that.targetTime;

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (int) repNumber;
        long temp;
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(total_weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(exerciseSetTime);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (hours ^ (hours >>> 32));
        result = 31 * result + (int) (minutes ^ (minutes >>> 32));
        result = 31 * result + (int) (secs ^ (secs >>> 32));
        result = 31 * result + number;
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (points ^ (points >>> 32));
        result = 31 * result + (isPr ? 1 : 0);
        result = 31 * result + (isSr ? 1 : 0);
        return result;
    }

    public String setSummary(){
        // Joins the selected values with " x " in a fixed order: reps, weight, time, distance.
        // Unlike suggestionSummary, it shows zero values and uses the numeric reps. Reps 10 and
        // weight selected give "10 x " followed by the weight text and unit.
        List<String> list = new ArrayList<>();
        if(fields.contains("reps")){
            list.add("" + repNumber);
        }
        if(fields.contains("weight")){
            list.add( MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
        }
        if(fields.contains("time")){
            list.add( DateUtils.getTimeString(exerciseSetTime));
        }
        if(fields.contains("distance")){
            list.add(MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType));
        }
        return StringUtils.join(list, " x ");
    }
    public String suggestionSummary() {
        // Skips each selected value that is not positive and shows repDisplay for reps, so reps 0
        // with weight 20 yields only the weight part.
        List<String> list = new ArrayList<>();

        if(fields.contains("reps")){
            if(repNumber != null && repNumber > 0)
                list.add(repDisplay);
        }
        if(fields.contains("weight")){
            if(weight > 0)
                list.add(MetricConversionStrategy.displayWeightValue(weight) + " " + MetricConversionStrategy.displayWeightUnit(weight));
        }
        if(fields.contains("time")){
            if(exerciseSetTime > 0)
                list.add(DateUtils.getTimeString(new Double(exerciseSetTime)));
        }
        if(fields.contains("distance")){
            if(distance > 0)
                list.add(MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType) + " " + MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType));
        }
        // Drops empty strings and nulls so the joiner never produces a dangling " x ".
        list.removeAll(Arrays.asList("", null));

        return Joiner.on(" x ").join(list);
    }

    /**
     * Compares raw values only; the distance unit and id are ignored. A null repNumber or null
     * fields on this side skips that check, while the suggestion itself must be non-null.
     */
    public Boolean isEqualToSuggestion(UserWorkoutBlockExerciseSetForm suggestion){
        if(repNumber != null && !repNumber.equals(suggestion.repNumber))
            return false;
        if(weight != suggestion.weight)
            return false;
        if(exerciseSetTime != suggestion.exerciseSetTime)
            return false;
        if(distance != suggestion.distance)
            return false;
        if(fields != null && !fields.equals(suggestion.fields))
            return false;

        return true;
    }

    public Double extractFromDisplayDistance(String s) {
        // Requires a current user; the metric flag picks which unit table interprets the typed
        // number.
        if(User.currentUser().getUsesMetric()){
            return extractFromDisplayDistanceMetric(s);
        }
        else{
            return extractFromDisplayDistanceImperial(s);
        }
    }

    public Double extractFromDisplayDistanceMetric(String s) {
        Double f = 0D;

        // Commas are stripped, so "1,250" parses as 1250. Unparseable or null input is caught and
        // leaves 0.
        try {
            f = Double.valueOf(s.replaceAll(",", ""));
        } catch (Exception ignored) {
        }

        // Miles uses one constant, while yards and feet share another. An unrecognized unit
        // returns the number unscaled.
        if (currentDistanceUnitType.equals("miles")) {
            return f * MetricConversionStrategy.ConversionStrategy_FtInKm;
        } else if (currentDistanceUnitType.equals("yards")) {
            return f * MetricConversionStrategy.ConversionStrategy_FtInM;
        } else if (currentDistanceUnitType.equals("feet")) {
            return f * MetricConversionStrategy.ConversionStrategy_FtInM;
        } else {
            return f;
        }
    }

    public Double extractFromDisplayDistanceImperial(String s) {
        Double f = 0D;

        try {
            f = Double.valueOf(s.replaceAll(",", ""));
        } catch (Exception ignored) {
        }

        // Miles and yards are scaled by their constants; feet and any other unit return the typed
        // number as is.
        if (currentDistanceUnitType.equals("miles")) {
            return f * MetricConversionStrategy.ConversionStrategy_FtInMi;
        } else if (currentDistanceUnitType.equals("yards")) {
            return f * MetricConversionStrategy.ConversionStrategy_FtInYd;
        } else if (currentDistanceUnitType.equals("feet")) {
            return f;
        } else {
            return f;
        }
    }

    public void switchCurrentDistanceUnitType() {
        if (User.currentUser().getUsesMetric()) {
            switchCurrentDistanceUnitTypeMetric();
        } else {
            switchCurrentDistanceUnitTypeImperial();
        }
    }

    /**
     * Toggles between miles and feet; yards moves to miles, and an unrecognized unit is left
     * unchanged.
     */
    public void switchCurrentDistanceUnitTypeMetric() {
        if (currentDistanceUnitType.equals("miles"))
            currentDistanceUnitType = "feet";
        else if (currentDistanceUnitType.equals("yards"))
            currentDistanceUnitType = "miles";
        else if (currentDistanceUnitType.equals("feet"))
            currentDistanceUnitType = "miles";

    }

    /**
     * Cycles miles to yards to feet and back to miles; an unrecognized unit is left unchanged.
     */
    public void switchCurrentDistanceUnitTypeImperial() {
        if (currentDistanceUnitType.equals("miles"))
            currentDistanceUnitType = "yards";
        else if (currentDistanceUnitType.equals("yards"))
            currentDistanceUnitType = "feet";
        else if (currentDistanceUnitType.equals("feet"))
            currentDistanceUnitType = "miles";
    }

    public String displayDistanceValue() {
        // Uses the unrounded field, not getDistance.
        return MetricConversionStrategy.displayDistanceValue(distance, currentDistanceUnitType);
    }

    public String displayDistanceUnit() {
        return MetricConversionStrategy.displayDistanceUnit(currentDistanceUnitType);
    }

    public void calculateTotals(Long difficultyId){
        // Hands this whole form to the strategy, so call it after the values are set; each call
        // overwrites points.
        points = PointCalculationStrategy.getTotalPointsForExerciseSetForm(this, difficultyId);
    }


    @Override
    public UserWorkoutBlockExerciseSetForm clone(){
        try {
            // try to do a deep copy
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The serialization round trip gives the copy its own instances of nested objects such
            // as the fields list.
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream in = new ObjectInputStream(bis);
            UserWorkoutBlockExerciseSetForm model = (UserWorkoutBlockExerciseSetForm) in.readObject();
            // reset the "didLogTime" field.
            model.didLogTime = false;
            // A copy with no real target inherits the logged time. A target of 0 with a time of 90
            // gives a target of 90, while a target of 30 stays 30.
            if(model.targetTime < 1 && exerciseSetTime > 0){
                model.targetTime = exerciseSetTime;
            }
            return model;
        }
        catch(Exception ex) {
            // Any failure is logged, and the method then returns null, so callers must handle a
            // missing copy.
            Log.e("", "" + ex.getMessage());
            Log.e("", Log.getStackTraceString(ex));
        }
        return null;
    }

    public JSON toJSON(){
        // Writes the unrounded distance and the raw unit string under the keys reps, weight,
        // distance, time and distance_measurement.
        JSONObject obj = new JSONObject();

        obj.put("reps", this.repNumber);
        obj.put("weight", this.weight);
        obj.put("distance", this.distance);
        obj.put("time", this.exerciseSetTime);
        obj.put("distance_measurement", this.currentDistanceUnitType);

        return obj;
    }
}
