/*
 * Builds the editable form for one exercise in a workout block, from a bare exercise, a plan
 * exercise, a recorded user exercise or an alternate exercise. Each of the three richer
 * constructors first runs the bare-exercise constructor. It then overwrites identity, fields, rest
 * and set forms from its own source, and last rebuilds the suggested sets from history through
 * ExerciseSuggestionUtils. calculateTotals folds the set forms into the running totals, and
 * formStatus grades how complete they are. The summary methods turn sets and suggestions into
 * display text, and toJSON serialises the form together with its sets. The field list and the set
 * forms are the shared state: they decide which values suggestions, totals and JSON carry.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * When dealing with user created workouts, the form would be created from a User Block Exercise
 * When dealing with created workouts, a form would be create from a Plan Block Exercise
 */
@Ignore
public class UserWorkoutBlockExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {
	/**
	 * May stay null; getExerciseId then reports -1 instead.
	 */
	private Long exerciseId;
	/**
	 * Rebuilt by calculateTotals as the sum over sets of weight times that set's rep count.
	 */
	private double mWeight; // Total in queue
	private long mTotalTime; // Total in queue
	private int mCalories; // Total in queue
	private long mTotalPoints; // Total in queue
	/**
	 * Passed to every set's own calculateTotals when the form totals are rebuilt.
	 */
	protected Long difficultyLevelId = 0L;
	protected Integer exerciseAverageRepTime = 0;
	private int mReps; // Total in queue
	private double mDistance; // Total in queue
	/**
	 * One entry per set, numbered from 1; the plan, user and alternate constructors replace the
	 * whole list.
	 */
	private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms;
	private Long planExerciseId;
	private PlanWorkoutBlockExercise planWorkoutBlockExercise;
	/**
	 * When a plan has alternates, the first entry is built from the plan exercise itself, so the
	 * user can swap back to it.
	 */
	private List<AltExercise> alternateExercises = new ArrayList<>();
	private AltExercise altExercise;
	private String userNotes;
	private String instructions;
	/**
	 * Holds any of "reps", "weight", "time" and "distance"; only listed fields are copied into
	 * suggestions.
	 */
	private List<String> fields;
	/**
	 * Set to true by the recorded-exercise constructor or the setter; while false, calculateTotals
	 * and formStatus skip the sets.
	 */
	private boolean didStartExercise = false;
	private Integer blockViewCount = 0;
	private String defaultDistanceUnitType;
	private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<>();
	private long mRest;

	/**
	 * Stays null unless the plan or user constructor sets it; toJSON omits "save_metric" while it
	 * is null.
	 */
	protected Boolean saveMetric;

	/**
	 * Base constructor; every other constructor calls it first, so all lists exist before they are
	 * overwritten.
	 */
	public UserWorkoutBlockExerciseForm(Exercise e, Map<Long, UserWorkoutBlockExercise> histories) {
		alternateExercises = new ArrayList<>();
		fields = new ArrayList<>();
		mSetForms = new ArrayList<>();
		suggestions = new ArrayList<>();

		exerciseId = e.getExerciseId();
		name = e.getName();
		mReps = 0;
		mWeight = 0;
		mTotalTime = 0;
		mDistance = 0;
		difficultyLevelId = e.getDifficultyLevelId();
		exerciseAverageRepTime = e.getAverageRepTime();
		// setup
		fields = new ArrayList<>();
		defaultDistanceUnitType = "miles"; // Default value should always be used when there's no plan workout exercise
		instructions = e.getDefaultNotes();

		// Fields are added in the order reps, weight, time, distance, and that order carries into
		// each set and the JSON "fields" array.
		if (e.getReps())
			fields.add("reps");

		if (e.getWeight())
			fields.add("weight");

		if (e.getTime())
			fields.add("time");

		if (e.getDistance())
			fields.add("distance");

		// An unplanned exercise starts with a single empty set, number 1, that carries every
		// enabled field.
		UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
		setForm.setFields(new ArrayList<>(fields));
		setForm.setExerciseSetNum(1L);
		setForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
		mSetForms.add(setForm);

		// The map entry for this exercise may be absent. These suggestions use the bare exercise's
		// fields, so richer constructors regenerate them after changing fields.
		Map<String, Object> suggestedValues = ExerciseSuggestionUtils.suggestedValues(histories.get(exerciseId));
		suggestions = this.generateSuggestions(suggestedValues);
	}

	public UserWorkoutBlockExerciseForm(PlanWorkoutBlockExercise planWorkoutExercise, Exercise e, Map<Long, UserWorkoutBlockExercise> histories) {
		// Runs the base constructor, then replaces its identity, fields, unit and rest with the
		// plan's values.
		this(e, histories);
		saveMetric = planWorkoutExercise.getSaveMetric();
		exerciseId = planWorkoutExercise.getExerciseId();
		planExerciseId = planWorkoutExercise.getPlanExerciseId();
		name = planWorkoutExercise.getName();
		fields = planWorkoutExercise.getFields();
		defaultDistanceUnitType = planWorkoutExercise.getDefaultDistanceUnitType();
		instructions = planWorkoutExercise.getInstructions();
		// Rest is read as a number and stored as a long for every set below.
		mRest = planWorkoutExercise.getRest().longValue();

		// Must be assigned before generateSuggestions runs below, so suggested sets can show the
		// plan's rep strings.
		planWorkoutBlockExercise = planWorkoutExercise;

		// Alternates are replaced only when the plan lists some; otherwise the empty list from the
		// base constructor remains.
		if (planWorkoutExercise.getAlternateExercises().size() > 0) {
			AltExercise defaultAltExercise = new AltExercise(planWorkoutExercise);
			alternateExercises = new ArrayList<>();
			alternateExercises.add(defaultAltExercise);
			alternateExercises.addAll(planWorkoutExercise.getAlternateExercises());
		}

		ArrayList<UserWorkoutBlockExerciseSetForm> formSets = new ArrayList<>();
		// Set i reads index i of each per-set list, so those lists need at least getSets()
		// entries. For example, 3 sets read indices 0 to 2 and become set numbers 1 to 3.
		for (int i = 0; i < planWorkoutExercise.getSets(); i++) {
			UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
			setForm.setEachSide(planWorkoutExercise.getEachSide());
			setForm.setExerciseSetNum(new Long(i + 1));
			setForm.setRepNumber((Integer) planWorkoutExercise.getRepNumbers().get(i));
			setForm.setRepDisplay((String) planWorkoutExercise.getRepStrings().get(i));
			setForm.setWeight((Double) planWorkoutExercise.getWeightNumbers().get(i));
			setForm.setExerciseSetTime((Integer) planWorkoutExercise.getTimeNumbers().get(i));
			setForm.setDistance((Double) planWorkoutExercise.getDistanceNumbers().get(i));
			// The target time mirrors the planned time for the same set.
			setForm.setTargetTime((Integer) planWorkoutExercise.getTimeNumbers().get(i));
			// Each set receives its own copy of the field list.
			setForm.setFields(new ArrayList<>(fields));
			setForm.setCurrentDistanceUnitType(planWorkoutExercise.getDefaultDistanceUnitType());
			setForm.setExerciseSetRestTime(mRest);
			formSets.add(setForm);
		}
		mSetForms = formSets;

		Map<String, Object> suggestedValues = ExerciseSuggestionUtils.suggestedValues(histories.get(exerciseId), planWorkoutExercise);
		suggestions = this.generateSuggestions(suggestedValues);
	}

	public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise userWorkoutExercise, Exercise e, Map<Long, UserWorkoutBlockExercise> histories) {
		// Restores a recorded exercise, so totals, notes and sets come from what the user already
		// logged.
		this(e, histories);
		saveMetric = userWorkoutExercise.getSaveMetric();
		exerciseId = userWorkoutExercise.getExerciseId();
		planExerciseId = userWorkoutExercise.getPlanExerciseId();
		mCalories = userWorkoutExercise.getTotalCalories().intValue();
		mTotalPoints = userWorkoutExercise.getTotalPoints();
		mReps = userWorkoutExercise.getTotalReps().intValue();
		mWeight = userWorkoutExercise.getTotalWeight();
		mDistance = userWorkoutExercise.getTotalDistance();
		mTotalTime = userWorkoutExercise.getTotalTime();
		name = userWorkoutExercise.getName();
		instructions = userWorkoutExercise.getInstructions();
		userNotes = userWorkoutExercise.getNotes();
		fields = userWorkoutExercise.getFields();
		mRest = userWorkoutExercise.getRest();
		// Marks the exercise as started so that totals and status are computed from the restored
		// sets.
		didStartExercise = true;

		ArrayList<UserWorkoutBlockExerciseSetForm> formSets = new ArrayList<>();
		for (int i = 0; i < userWorkoutExercise.getSets().size(); i++) {
			UserWorkoutBlockExerciseSet set = (UserWorkoutBlockExerciseSet) userWorkoutExercise.getSets().get(i);
			UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm(set);
			setForm.setExerciseSetNum(new Long(i + 1));
			// Unlike the plan path, the form's field list is passed on here without copying.
			setForm.setFields(fields);
			setForm.setExerciseSetRestTime(mRest);
			formSets.add(setForm);
		}
		mSetForms = formSets;

		// History for this exercise is preferred; without it, suggestions are derived from this
		// recorded exercise itself.
		Map<String, Object> suggestedValues = (histories.get(exerciseId) != null ?
				ExerciseSuggestionUtils.suggestedValues(histories.get(exerciseId)) :
				ExerciseSuggestionUtils.suggestedValues(userWorkoutExercise));
		suggestions = this.generateSuggestions(suggestedValues);
	}

	public UserWorkoutBlockExerciseForm(AltExercise a, Exercise e, Map<Long, UserWorkoutBlockExercise> histories) {
		this(e, histories);
		// Assigned before generateSuggestions so suggested sets can use this alternate's rep
		// strings.
		altExercise = a;
		exerciseId = a.getExerciseId();
		name = a.getName();
		fields = a.getFields();
		defaultDistanceUnitType = a.getDefaultDistanceUnitType();
		// The alternate's rest is cut to an int before it is stored as a long.
		mRest = a.getRest().intValue();

		// Without alternate notes, the exercise's default notes set by the base constructor stay
		// as instructions.
		if (a.getNotes() != null)
			instructions = a.getNotes();

		ArrayList<UserWorkoutBlockExerciseSetForm> formSets = new ArrayList<>();
		for (int i = 0; i < a.getSets(); i++) {
			UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
			setForm.setExerciseSetNum(new Long(i + 1));
			setForm.setRepNumber((Integer) a.getRepNumbers().get(i));
			setForm.setRepDisplay((String) a.getRepStrings().get(i));
			setForm.setWeight((Double) a.getWeightNumbers().get(i));
			setForm.setExerciseSetTime((Integer) a.getTimeNumbers().get(i));
			setForm.setDistance((Double) a.getDistanceNumbers().get(i));
			setForm.setTargetTime((Integer) a.getTimeNumbers().get(i));
			setForm.setFields(fields);
			setForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
			setForm.setExerciseSetRestTime(mRest);
			formSets.add(setForm);
		}
		mSetForms = formSets;

		Map<String, Object> suggestedValues = ExerciseSuggestionUtils.suggestedValues(histories.get(exerciseId), a);
		suggestions = this.generateSuggestions(suggestedValues);
	}

	/**
	 * Returns -1 when no exercise id was set.
	 */
	public Long getExerciseId() {
		if (exerciseId != null)
			return exerciseId;
		return -1L;
	}

	public Long getDifficultyLevelId() {
		return difficultyLevelId;
	}

	public Integer getExerciseAverageRepTime() {
		return exerciseAverageRepTime;
	}

	public List<UserWorkoutBlockExerciseSetForm> getSuggestions() {
		return suggestions;
	}

	/**
	 * Zeroes the totals and starts points at 12; an unstarted form keeps these values. Otherwise
	 * it sums the sets after letting each recompute its own totals.
	 */
	public void calculateTotals() {
		mTotalTime = 0;
		mWeight = 0;
		mCalories = 0;
		mTotalPoints = 12;
		mDistance = mReps = 0;

		if (!didStartExercise)
			return;

		// Calories are taken from the whole form before the per-set totals are recomputed in the
		// loop.
		mCalories = CalorieStrategy.getCaloriesForExerciseForm(this);

		for (UserWorkoutBlockExerciseSetForm setForm : mSetForms) {
			setForm.calculateTotals(this.getDifficultyLevelId());

			// Distance and weight are multiplied by the rep count only when it exceeds 1. For
			// example, 10 reps at weight 50 add 500, while 0 reps at distance 2.5 add 2.5.
			Integer okForMultiplyingByRepNumber = 1;
			if (setForm.getRepNumber() > 1)
				okForMultiplyingByRepNumber = setForm.getRepNumber();

			mTotalPoints += setForm.getPoints();
			// Time and reps are summed as they are, without the multiplier.
			mTotalTime += setForm.getExerciseSetTime();

			mReps += setForm.getRepNumber();
			mDistance += setForm.getDistance() * okForMultiplyingByRepNumber;
			mWeight += setForm.getWeight() * okForMultiplyingByRepNumber;
		}
	}

	public PlanWorkoutBlockExercise getPlanWorkoutExercise() {
		return planWorkoutBlockExercise;
	}

	public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
		return mSetForms;
	}

	public long getTotalPoints() {
		return mTotalPoints;
	}

	public double getTotalWeight() {
		return mWeight;
	}

	public String getUserNotes() {
		return StringUtils.stringSanitize(userNotes);
	}

	public String getInstructions() {
		return StringUtils.stringSanitize(instructions);
	}

	public void setAllAlternateExercises(List alternateExercises) {
		this.alternateExercises = alternateExercises;
	}

	public List<AltExercise> getAllAlternateExercises() {
		// Never returns null, because the raw-list setter may store null.
		if (alternateExercises == null)
			return new ArrayList<>();
		return alternateExercises;
	}

	public int getTotalCalories() {
		return mCalories;
	}

	public double getDistance() {
		return mDistance;
	}

	public long getRest() {
		return mRest;
	}

	public boolean didStartExercise() {
		return didStartExercise;
	}

	public void setDidStartExercise(boolean didStartExercise) {
		this.didStartExercise = didStartExercise;
	}

	public Integer getBlockViewCount() {
		return blockViewCount;
	}

	public void setBlockViewCount(Integer blockViewCount) {
		this.blockViewCount = blockViewCount;
	}

	/**
	 * A started form is IN_PROGRESS as soon as one set has no positive reps, weight, distance or
	 * time, and COMPLETED otherwise, including when it has no sets.
	 */
	public WorkoutExerciseFormCompletionStatus formStatus() {
		if (!didStartExercise)
			return WorkoutExerciseFormCompletionStatus.NOT_STARTED;

		for (UserWorkoutBlockExerciseSetForm set : mSetForms) {
			Boolean hadReps = set.getRepNumber() > 0;
			Boolean hadWeight = set.getWeight() > 0;
			Boolean hadDistance = set.getDistance() > 0;
			Boolean hadTime = set.getExerciseSetTime() > 0;

			if (!(hadReps || hadWeight || hadDistance || hadTime))
				return WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
		}

		return WorkoutExerciseFormCompletionStatus.COMPLETED;
	}

	/**
	 * Creates the number of sets given under "sets" (0 if missing). For set i it reads index i of
	 * "reps", "weights", "times" and "distances", but only where the field is enabled and the key
	 * exists. Sets whose values are all non-positive are dropped, so the result can be shorter
	 * than the count.
	 */
	private ArrayList<UserWorkoutBlockExerciseSetForm> generateSuggestions(Map<String, Object> suggestedValues) {
		ArrayList<UserWorkoutBlockExerciseSetForm> setForms = new ArrayList<>();

		Integer sets = (Integer) suggestedValues.get("sets");
		if (sets == null)
			sets = 0;

		for (int i = 0; i < sets; i++) {
			UserWorkoutBlockExerciseSetForm s = new UserWorkoutBlockExerciseSetForm();
			s.setFields(new ArrayList<>(fields));
			s.setCurrentDistanceUnitType(defaultDistanceUnitType);

			if (s.getFields().contains("reps") && suggestedValues.containsKey("reps")) {
				s.setRepNumber(((List<Integer>) suggestedValues.get("reps")).get(i));

				// Rep display text comes from the plan's rep string, then from the alternate's,
				// and otherwise from the number itself. During the base constructor both are still
				// null, so the number is used.
				if (planWorkoutBlockExercise != null && i < planWorkoutBlockExercise.getRepStrings().size()) {
					s.setRepDisplay((String) planWorkoutBlockExercise.getRepStrings().get(i));
				} else if (altExercise != null && i < altExercise.getRepStrings().size()) {
					s.setRepDisplay((String) altExercise.getRepStrings().get(i));
				} else
					s.setRepDisplay("" + s.getRepNumber());
			}

			if (s.getFields().contains("weight") && suggestedValues.containsKey("weights"))
				s.setWeight(((List<Double>) suggestedValues.get("weights")).get(i));

			if (s.getFields().contains("time") && suggestedValues.containsKey("times"))
				s.setExerciseSetTime(((List<Integer>) suggestedValues.get("times")).get(i));

			if (s.getFields().contains("distance") && suggestedValues.containsKey("distances"))
				s.setDistance(((List<Double>) suggestedValues.get("distances")).get(i));

			if (s.getRepNumber() > 0 || s.getWeight() > 0 || s.getExerciseSetTime() > 0 || s.getDistance() > 0)
				setForms.add(s);
		}

		return setForms;
	}

	public void setUserNotes(String userNotes) {
		this.userNotes = userNotes;
	}

	public List<String> getFields() {
		return fields;
	}

	/**
	 * Equality depends on the superclass check, the plan exercise and the set list only; totals,
	 * notes and suggestions are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		UserWorkoutBlockExerciseForm that = (UserWorkoutBlockExerciseForm) o;

		if (planWorkoutBlockExercise != null ? !planWorkoutBlockExercise.equals(that.planWorkoutBlockExercise) : that.planWorkoutBlockExercise != null)
			return false;
		return mSetForms != null ? mSetForms.equals(that.mSetForms) : that.mSetForms == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (planWorkoutBlockExercise != null ? planWorkoutBlockExercise.hashCode() : 0);
		result = 31 * result + (int) (mTotalTime ^ (mTotalTime >>> 32));
		result = 31 * result + (int) (mRest ^ (mRest >>> 32));
		long temp;
		temp = Double.doubleToLongBits(mWeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + mCalories;
		result = 31 * result + mReps;
		temp = Double.doubleToLongBits(mDistance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (mTotalPoints ^ (mTotalPoints >>> 32));
		result = 31 * result + (userNotes != null ? userNotes.hashCode() : 0);
		return result;
	}

	@Override
	public boolean filter(String keyword) {
		return this.getName().toLowerCase().contains(keyword.toLowerCase());
	}

	public List<AltExercise> getActiveAlternateExercises() {
		ArrayList<AltExercise> activeAlternateExercises = new ArrayList<>();

		if (alternateExercises == null || alternateExercises.size() < 1)
			return activeAlternateExercises;

		// Don't allow a user to swap to exercise currently being done
		for (int i = 0; i < alternateExercises.size(); i++) {
			AltExercise altEx = alternateExercises.get(i);

			// Ids are compared as ints, so an entry for the exercise in use, including the plan's
			// own default entry, is left out.
			if (altEx.getExerciseId().intValue() != this.getExerciseId().intValue())
				activeAlternateExercises.add(altEx);
		}

		return activeAlternateExercises;
	}

	/**
	 * Gives the set count, "set" or "sets", and each set's summary joined by ", ". For example,
	 * one set gives "1 set: " followed by its summary.
	 */
	public String exerciseSummary() {
		String result = "";

		Integer setCount = mSetForms.size();
		String setNoun = (setCount.intValue() > 1) ? "sets" : "set";

		result += setCount + " " + setNoun + ": ";

		List<String> summaries = new ArrayList<>();
		for (UserWorkoutBlockExerciseSetForm setForm : mSetForms)
			summaries.add(setForm.setSummary());

		result += StringUtils.join(summaries, ", ");

		return result;
	}

	public String suggestionSummary() {
		String result = "";

		// Without suggestions this returns a fixed message instead of a count.
		if (suggestions.size() < 1)
			return "No Suggestions";

		Integer setCount = suggestions.size();
		String setNoun = (setCount.intValue() > 1) ? "sets" : "set";
		String countString = "" + setCount;

		// With a plan, the plan's sets string replaces the number, but the noun still follows the
		// suggestion count.
		if (planWorkoutBlockExercise != null)
			countString = planWorkoutBlockExercise.getSetsString();

		result += countString + " " + setNoun + ": ";

		List<String> summaries = new ArrayList<>();
		for (UserWorkoutBlockExerciseSetForm setForm : suggestions)
			summaries.add(setForm.suggestionSummary());

		// Removes every empty and null summary so that the join leaves no blank entries.
		summaries.removeAll(Arrays.asList(new String[]{"", null}));

		result += Joiner.on(", ").join(summaries);

		return result;
	}

	/**
	 * Writes id, notes, rest, calories and instructions, and adds save_metric and plan_exercise_id
	 * only when they are set. The "fields" and sets arrays stay empty unless there is at least one
	 * set.
	 */
	public JSON toJSON() {
		JSONObject json = new JSONObject();

		json.put("exercise_id", this.exerciseId);
		json.put("notes", this.userNotes);
		json.put("rest", this.mRest);
		json.put("fields", new JSONArray());
		json.put("calories", this.mCalories);
		json.put("instructions", this.instructions);
		json.put("workout_exercise_sets_attributes", new JSONArray());

		if (saveMetric != null) {
			json.put("save_metric", saveMetric);
		}

		if (planExerciseId != null)
			json.put("plan_exercise_id", planExerciseId);

		if (this.mSetForms != null && this.mSetForms.size() > 0) {
			// The JSON field list comes from the first set's fields, not from the form's own list.
			for (String field : this.mSetForms.get(0).getFields())
				((JSONArray) json.get("fields")).add(field);
			for (UserWorkoutBlockExerciseSetForm workoutBlockExerciseSetForm : this.mSetForms)
				((JSONArray) json.get("workout_exercise_sets_attributes")).add(workoutBlockExerciseSetForm.toJSON());
		}

		return json;
	}

	/**
	 * The completion grades returned by formStatus.
	 */
	public enum WorkoutExerciseFormCompletionStatus {
		IN_PROGRESS,
		COMPLETED,
		NOT_STARTED
	}

}
