/*
 * Saves and restores the @PISave fields of an object and of its superclasses, using each field's
 * name as the Bundle key. createBundle reads the fields and picks putParcelable or putSerializable
 * by the value's runtime type. loadBundle writes back only keys present in the bundle. Both walk
 * the same class chain through isOwnClass, so a field written by one is found by the other.
 */
package com.lorretor.android.powerinflater.bundle;

import android.os.Bundle;
import android.os.Parcelable;

import com.lorretor.android.util.FZLog;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Keeps an object's @PISave fields in a Bundle (saved instance state) under the field names.
 */
public class Bundler {
    private static final String TAG = "Bundler";

    public static Bundle createBundle(final Object target) {
        Bundle bundle = new Bundle();
        // Subclass first; the walk stops at Object or at the first android., androidx. or java.
        // class, so fields declared by framework classes are never read.
        for (Class<?> c = target.getClass(); isOwnClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(PISave.class) == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof Parcelable) {
                        bundle.putParcelable(field.getName(), (Parcelable) value);
                    } else if (value == null || value instanceof Serializable) {
                        bundle.putSerializable(field.getName(), (Serializable) value);
                    } else {
                        FZLog.e(TAG, field.getName() + " can't be saved");
                    }
                } catch (IllegalAccessException e) {
                    FZLog.throwable(TAG, e);
                }
            }
        }
        return bundle;
    }

    /**
     * A null bundle (nothing saved) changes nothing; neither does a field missing from it.
     */
    public static void loadBundle(final Object target, final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Class<?> c = target.getClass(); isOwnClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(PISave.class) == null || !bundle.containsKey(field.getName())) {
                    continue;
                }
                Object value = bundle.get(field.getName());
                // A saved null can't go into a primitive field, so such a field keeps its current
                // value.
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    FZLog.e(TAG, field.getName() + " can't be restored: " + e);
                }
            }
        }
    }

    public static boolean isOwnClass(Class<?> c) {
        if (c == null || c == Object.class) {
            return false;
        }
        String name = c.getName();
        return !(name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java."));
    }
}
