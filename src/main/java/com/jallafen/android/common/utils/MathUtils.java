package com.jallafen.android.common.utils;

public class MathUtils {

    /**
     * True for a value above zero; false for null, zero or less.
     */
    public static boolean isPositiveNumber(Number number) {
        // NaN counts as not positive too, since NaN > 0 is false.
        return number != null && number.doubleValue() > 0;
    }
}
