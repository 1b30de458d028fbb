package com.lorretor.android.util;

public class NullUtils {
    /**
     * True if any of the objects is null.
     */
    public static boolean objectNull(final Object... objects) {
        // An empty argument list gives false.
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }
}
