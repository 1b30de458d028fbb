package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.UnitsWrapper;

import java.math.BigDecimal;

/**
 * Turns the stored values (weight in pounds, distance in feet) into the numbers and units shown to
 * the current user, and typed weights back into pounds. Metric users see kilograms, kilometres and
 * metres; everyone else (and nobody signed in) sees pounds, miles, yards and feet.
 */
public class MetricConversionStrategy {

    // ==========================================================================================
    // Feet in one display unit (display value x constant = feet)
    // ==========================================================================================

    public static final double ConversionStrategy_FtInKm = 3280.84;
    public static final double ConversionStrategy_FtInM = 3.28084;
    public static final double ConversionStrategy_FtInMi = 5280;
    public static final double ConversionStrategy_FtInYd = 3;

    /** One ± step of the weight tile: 5 lbs, or 2.5 kg for metric users (held in pounds). */
    private static final double WEIGHT_INCREMENT_LBS = 5.0;
    /**
     * Kept in kilograms and divided by POUNDS_TO_KG when asked, so the step a metric user sees is
     * 2.5 kg.
     */
    private static final double WEIGHT_INCREMENT_KG = 2.5;


    // ==========================================================================================
    // Weight
    // ==========================================================================================

    public static String displayWeightValue(double lbs) {
        return format(usesMetric() ? lbs * UnitsWrapper.POUNDS_TO_KG : lbs);
    }

    public static String displayWeightUnit(double lbs) {
        if (usesMetric()) {
            return "kg";
        }
        // Only exactly 1 is singular, so 0 and 1.5 both read "lbs".
        return (lbs == 1) ? "lb" : "lbs";
    }

    /**
     * The inverse of displayWeightValue: a number typed in the display unit, in pounds.
     */
    public static double convertDisplayWeightNumber(double displayWeight) {
        // For imperial users a typed number is already in pounds and passes through unchanged.
        return usesMetric() ? displayWeight / UnitsWrapper.POUNDS_TO_KG : displayWeight;
    }

    /**
     * The step in pounds that the weight tile adds or takes away.
     */
    public static Double getWeightIncrementValue() {
        return usesMetric() ? WEIGHT_INCREMENT_KG / UnitsWrapper.POUNDS_TO_KG : WEIGHT_INCREMENT_LBS;
    }


    // ==========================================================================================
    // Distance ("miles", "yards" or "feet" name the unit a set was entered in)
    // ==========================================================================================

    public static String displayDistanceValue(double feet, String unitType) {
        // Example: 5280 ft as "miles" shows "1" for an imperial user and 5280 / 3280.84, i.e.
        // "1.61", for a metric user.
        return format(feet / feetInDisplayUnit(unitType));
    }

    /**
     * An unknown or missing unit type shows the stored feet unscaled, as "ft".
     */
    public static String displayDistanceUnit(String unitType) {
        if ("miles".equals(unitType)) {
            return usesMetric() ? "km" : "mi";
        } else if ("yards".equals(unitType)) {
            return usesMetric() ? "m" : "yd";
        } else if ("feet".equals(unitType)) {
            // Metric users see feet in metres, with the same divisor as yards.
            return usesMetric() ? "m" : "ft";
        }
        return "ft";
    }


    // ==========================================================================================
    // Helpers
    // ==========================================================================================

    private static double feetInDisplayUnit(String unitType) {
        boolean metric = usesMetric();
        if ("miles".equals(unitType)) {
            return metric ? ConversionStrategy_FtInKm : ConversionStrategy_FtInMi;
        } else if ("yards".equals(unitType)) {
            return metric ? ConversionStrategy_FtInM : ConversionStrategy_FtInYd;
        } else if ("feet".equals(unitType)) {
            return metric ? ConversionStrategy_FtInM : 1;
        }
        // A divisor of 1 keeps an unknown type's feet as stored, to go with the "ft" unit label.
        return 1;
    }

    /**
     * At most two decimals, no trailing zeros and no grouping, e.g. 45.3592 gives "45.36" and 600.0
     * gives "600".
     */
    private static String format(double value) {
        // Rounding is HALF_UP, so 2.345 gives "2.35". toPlainString keeps 600 from printing as
        // "6E+2" after stripTrailingZeros.
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static boolean usesMetric() {
        User user = User.currentUser();
        // With no signed-in user, imperial units are used.
        return user != null && user.getUsesMetric();
    }
}
