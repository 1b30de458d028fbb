/*
 * Null-tolerant check: true only for a non-null map with at least one entry.
 */
package com.lorretor.android.util;

import java.util.Map;

public class MapUtils {
    public static boolean mapNotNullOrEmpty(final Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
