package com.jallafen.android.common.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-memory log of the app's background work, shown and mailed by the debug screen. Each entry is
 * [timestamp ms, level, source, message]; the oldest entries go once MAX_LOGS are kept.
 */
public class Debug {

    private static final int MAX_LOGS = 1000;
    private static Debug instance;

    private final List<List<Object>> logs = new ArrayList<List<Object>>();

    public enum Level { info, error }

    public static synchronized Debug getInstance() {
        if (Debug.instance == null) {
            Debug.instance = new Debug();
        }
        return Debug.instance;
    }

    public synchronized void add(Level level, String source, String message) {
        this.logs.add(Arrays.<Object>asList(System.currentTimeMillis(), level.name(), source, message));
        if (this.logs.size() > MAX_LOGS) {
            this.logs.remove(0);
        }
    }

    /**
     * A copy, so readers can walk it while the background work keeps adding.
     */
    public synchronized List<List<Object>> getLogs() {
        return new ArrayList<List<Object>>(this.logs);
    }

    public synchronized void reset() {
        this.logs.clear();
    }
}
