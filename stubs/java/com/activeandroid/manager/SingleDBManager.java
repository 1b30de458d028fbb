package com.activeandroid.manager;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.interfaces.CollectionReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ActiveAndroid's SingleDBManager (not served here): a small local object store kept
 * for the life of the process, one table per class. A row's key is its "id" (or "uId") field; a
 * column named in an order clause ("tagged_time DESC") is the field of that name or its camelCase
 * form. Writes apply at once; fetched lists are handed over on the main thread.
 */
public class SingleDBManager {

    private static SingleDBManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Map<Class<?>, Map<String, Object>> tables;

    public static synchronized SingleDBManager getSharedInstance() {
        if (instance == null) {
            instance = new SingleDBManager();
        }
        return instance;
    }

    public void addInBackground(Object object) {
        synchronized (this) {
            this.table(object.getClass()).put(keyOf(object), object);
        }
    }

    public void addAllInBackground(List<?> objects) {
        if (objects == null) {
            return;
        }
        for (Object object : objects) {
            this.addInBackground(object);
        }
    }

    public synchronized void deleteAll(Class<?> type) {
        this.table(type).clear();
    }

    public synchronized <T> T getObjectById(Class<T> type, String id) {
        return type.cast(this.table(type).get(id));
    }

    public <T> void fetchAllWithSort(Class<T> type, String orderBy, final CollectionReceiver<T> receiver) {
        final List<T> rows = new ArrayList<T>();
        synchronized (this) {
            for (Object row : this.table(type).values()) {
                rows.add(type.cast(row));
            }
        }
        String[] clause = orderBy.trim().split("\\s+");
        final String column = clause[0];
        final boolean descending = clause.length > 1 && clause[1].equalsIgnoreCase("DESC");
        Collections.sort(rows, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                Comparable va = (Comparable) valueOf(a, column);
                Comparable vb = (Comparable) valueOf(b, column);
                // Rows with no value in the column always sort after all others here, in both
                // directions. ActiveAndroid sorts rows in SQLite, which puts NULL first when
                // ascending.
                if (va == null || vb == null) {
                    return va == vb ? 0 : (va == null ? 1 : -1);
                }
                int order = va.compareTo(vb);
                return descending ? -order : order;
            }
        });
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiver.onCollectionReceived(rows);
            }
        });
    }

    private Map<String, Object> table(Class<?> type) {
        if (this.tables == null) {
            this.tables = new HashMap<Class<?>, Map<String, Object>>();
        }
        Map<String, Object> table = this.tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<String, Object>();
            this.tables.put(type, table);
        }
        return table;
    }

    private static String keyOf(Object object) {
        Object id = valueOf(object, "id");
        if (id == null) {
            id = valueOf(object, "uId");
        }
        return id == null ? String.valueOf(System.identityHashCode(object)) : String.valueOf(id);
    }

    private static Object valueOf(Object object, String column) {
        StringBuilder camel = new StringBuilder();
        for (String part : column.split("_")) {
            camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(column) || field.getName().equals(camel.toString())) {
                    try {
                        field.setAccessible(true);
                        return field.get(object);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
