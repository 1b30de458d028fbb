/*
 * Null-tolerant check: true only for a non-null collection with at least one element.
 */
package com.lorretor.android.util;

import java.util.Collection;

public class ListUtils {
    public static boolean listNotNullOrEmpty(final Collection<?> list) {
        return list != null && !list.isEmpty();
    }
}
