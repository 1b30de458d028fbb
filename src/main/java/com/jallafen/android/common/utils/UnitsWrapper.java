/*
 * Converts raw weight, distance and height values between imperial and metric and formats them as
 * display strings with unit suffixes. The `resolve*` methods pick a conversion through
 * `usesMetric()`, which reads the current user's preference, then round to two decimals through
 * `roundDecimal`. The string builders chain those results with `getTwoDecimal` or `getThousands`
 * and the matching unit label, so the number and its label always follow the same preference.
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.models.User;
import com.lorretor.android.util.StringUtils;

public class UnitsWrapper {
    
    public static final double KM_TO_MILES = 0.621371;

    public static final double MILES_TO_KM = 1.609344;

    public static final double MILES_IN_FOOT = 1.89394e-4;

    public static final double KG_TO_POUNDS = 2.20462;

    public static final double POUNDS_TO_KG = 0.453592;

    public static final double INCHES_TO_CENTIMETERS = 2.54;

    /**
     * Returns the value unchanged for imperial users and in kilograms for metric users; for
     * example, 100 lbs gives 100 * 0.453592 = 45.3592, rounded to 45.36.
     */
    public static double resolvePounds(double lbs) {
        return roundDecimal(usesMetric() ? lbs * POUNDS_TO_KG : lbs);
    }

    public static double resolveKilograms(double kgs) {
        return roundDecimal(usesMetric() ? kgs * KG_TO_POUNDS : kgs);
    }

    /**
     * The input is first converted from feet to miles, and then to kilometres only for metric
     * users; for example, 5280 ft gives about 1.0000003 mi, so 1.0 for imperial users, or about
     * 1.609 km, rounded to 1.61, for metric users.
     */
    public static double resolveFeet(Double feet) {
        feet = feet * MILES_IN_FOOT;
        return roundDecimal(usesMetric() ? feet * MILES_TO_KM : feet);
    }

    public static double resolveKM(Double km) {
        return roundDecimal(usesMetric() ? km * KM_TO_MILES : km);
    }

    public static String getResolvedWeightString(double weight) {
        return getThousands(resolvePounds(weight)) + " " + getWeightUnitsString();
    }

    /**
     * The value is treated as feet, so the result is miles or kilometres with two decimals and a
     * label that matches the preference, such as "1.61 km" or "1.00 (mi)".
     */
    public static String getResolvedDistanceString(double cardio, boolean hasParentheses) {
        return getTwoDecimal(resolveFeet(cardio)) + " " + getDistanceUnitsString(hasParentheses);
    }

    public static String getTwoDecimal(Number value) {
        return String.format("%.2f", value.doubleValue());
    }

    /**
     * No decimals, with the default locale's grouping separator; for example, 1234.5 gives "1,235"
     * in a locale that uses commas.
     */
    public static String getThousands(Number value) {
        return String.format("%,.0f", value.doubleValue());
    }

    public static String getRepsString(int reps) {
        return getRepsString(String.valueOf(reps));
    }

    /**
     * Null, empty and "0" all give an empty string, so a zero count shows nothing; "1" gives "1
     * rep" and any other value gives "N reps".
     */
    public static String getRepsString(String reps) {
        if (StringUtils.stringNullOrEmpty(reps) || reps.equals("0")) {
            return "";
        }
        return reps + (reps.equals("1") ? " rep" : " reps");
    }

    /**
     * With parentheses, 1 gives "(+1 pt)" and 1500 gives "(+1,500 pts)"; without them the plus
     * sign is also left out, giving "1 pt".
     */
    public static String getPointsString(long points, boolean hasParentheses) {
        String newpoint = hasParentheses ? "(+" : "";
        newpoint += UnitsWrapper.getThousands(points) + (points == 1 ? " pt" : " pts");
        if (hasParentheses) {
            return newpoint + ")";
        }
        else {
            return newpoint;
        }
    }

    public static String getSetsString(int sets) {
        return UnitsWrapper.getSetsString(String.valueOf(sets));
    }

    /**
     * Only the exact string "1" takes the singular form, so "01" gives "01 sets".
     */
    public static String getSetsString(String sets) {
        return sets + (sets.equals("1") ? " set" : " sets");
    }

    public static String getWeightUnitsString() {
        return usesMetric() ? "kg" : "lbs";
    }

    public static String getDistanceUnitsString(boolean hasParentheses) {
        String newdistance = hasParentheses ? "(" : "";

        newdistance += usesMetric() ? "km" : "mi";
        if (hasParentheses) {
            return newdistance + ")";
        }
        else {
            return newdistance;
        }
    }

    /**
     * Height arrives in inches; for imperial users, 70 gives feet = 5.833, a whole-foot count of 5
     * and round(0.833 * 12) = 10, shown as 5' 10" with a trailing space, while for metric users it
     * gives 70 * 2.54 = 177.8, shown as "177.80 cm ".
     */
    public static String getUserHeight(double height) {
        String heightValue;
        if (!usesMetric()) {
            double feet = height / 12;
            int _feet = (int) feet;
            int inches = (int) Math.round((feet - _feet) * 12);
            heightValue = String.format("%d' %d\" ", _feet, inches);
        }
        else {
            height = height * INCHES_TO_CENTIMETERS;
            heightValue = String.format("%s cm ", getTwoDecimal(height));
        }
        return heightValue;
    }

    /**
     * Half-up rounding to two places through Math.round on the value scaled by 100; for example,
     * 1.235 * 100 = 123.5 rounds to 124, giving 1.24.
     */
    public static double roundDecimal(double value) {
        return (double) Math.round(value * 100) / 100;
    }

    /**
     * With no current user this returns false, so every conversion and label falls back to
     * imperial units.
     */
    private static Boolean usesMetric() {
        User user = User.currentUser();
        return (user != null && user.getUsesMetric());
    }
}
