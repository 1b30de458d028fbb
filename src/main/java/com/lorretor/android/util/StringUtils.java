/*
 * Null-tolerant string helpers: empty checks, null to empty, joining, and upper-casing the first
 * letter.
 */
package com.lorretor.android.util;

import java.util.Collection;

public class StringUtils {
    public static boolean stringNullOrEmpty(final String string) {
        return string == null || string.length() == 0;
    }

    public static boolean stringNotNullOrEmpty(final String string) {
        return !stringNullOrEmpty(string);
    }

    /**
     * Null becomes "".
     */
    public static String stringSanitize(final String string) {
        return string == null ? "" : string;
    }

    /**
     * Each element as String.valueOf gives it, separated by the separator.
     */
    public static String join(final Collection<?> items, final String separator) {
        StringBuilder builder = new StringBuilder();
        // first puts the separator only between items: [a, b, c] with ", " gives "a, b, c"; an
        // empty collection gives "" and a null item prints as null.
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }

    public static String capitalizeFirstLetter(final String string) {
        if (stringNullOrEmpty(string)) {
            // Null and "" come back as they are, so the result may be null.
            return string;
        }
        // Only the first character changes: "hello world" gives "Hello world".
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }
}
