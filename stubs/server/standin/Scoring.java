package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's rules for a logged workout's derived values, mirrored here so that the stand-in
 * server's records carry what the app's forms compute: PointCalculationStrategy and
 * CalorieStrategy (common/formstrategies), UserWorkoutBlockExerciseForm.calculateTotals and
 * UserWorkoutFormObject.calculateTotals (common/objects/forms).
 */
final class Scoring {

    /** UserWorkoutFormObject.calculateTotals: every workout starts at 25 points. */
    static final long WORKOUT_BASE_POINTS = 25;
    /** UserWorkoutBlockExerciseForm.calculateTotals: every exercise starts at 12 points. */
    static final long EXERCISE_BASE_POINTS = 12;

    private Scoring() {
    }

    /** PointCalculationStrategy.getTotalPointsForExerciseSetForm. */
    static long setPoints(long reps, double weight, double time, double distance, Long difficultyLevelId) {
        long multiplier = Math.max(1L, difficultyLevelId == null ? 1L : difficultyLevelId);
        long points = reps
                + (long) Math.floor(weight * Math.max(reps, 1L) / 100.0)
                + (long) Math.floor(time / 30.0)
                + (long) Math.floor(distance / 528.0);
        return multiplier * points;
    }

    /** calculateTotals: weight and distance count once per rep, and once when reps are 0 or 1. */
    static long repMultiplier(long reps) {
        return reps > 1 ? reps : 1;
    }

    /** UserWorkoutBlockExerciseSetForm.getDistance: half-up to two decimals. */
    static double roundDistance(double distance) {
        return new BigDecimal(distance).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * CalorieStrategy.getCaloriesForExerciseForm, for records that carry no calories of their own
     * (the seed): active seconds are each set's time, or reps x average rep time (3 s when the
     * exercise has none); MET by difficulty; the user's weight in pounds.
     */
    static int calories(long[] reps, double[] times, Integer averageRepTime, Long difficultyLevelId, long userWeightLbs) {
        double seconds = 0;
        int repTime = averageRepTime == null || averageRepTime <= 0 ? 3 : averageRepTime;
        for (int i = 0; i < reps.length; i++) {
            seconds += times[i] > 0 ? times[i] : reps[i] * repTime;
        }
        long level = difficultyLevelId == null ? 0 : difficultyLevelId;
        double met = level == 1 ? 4 : level == 2 ? 6 : level >= 3 ? 8 : 5;
        double kilograms = userWeightLbs * 0.453592;
        return (int) Math.round(met * 3.5 * kilograms / 200.0 * seconds / 60.0);
    }

    /** The level rule: a level every 500 points, starting at level 1. */
    static final long POINTS_PER_LEVEL = 500;
}
