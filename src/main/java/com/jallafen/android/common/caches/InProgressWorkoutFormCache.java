package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

/**
 * The workout being logged, kept across restarts so it can be taken up again; null when there is
 * none.
 */
public class InProgressWorkoutFormCache {

    private static InProgressWorkoutFormCache instance;

    private final ObjectFile file = new ObjectFile("InProgressWorkoutFormCache");

    /**
     * Synchronized so that two threads asking at once still share one instance and one file.
     */
    public static synchronized InProgressWorkoutFormCache getSharedInstance() {
        if (instance == null) {
            instance = new InProgressWorkoutFormCache();
        }
        return instance;
    }

    public void setData(UserWorkoutFormObject data) {
        // Writing null stores null, which reads back like no form at all; erase removes the file
        // instead.
        this.file.write(data);
    }

    /**
     * A fresh copy each time, so edits to it change nothing stored until setData.
     */
    public UserWorkoutFormObject getData() {
        return (UserWorkoutFormObject) this.file.read();
    }

    public void erase() {
        this.file.delete();
    }
}
