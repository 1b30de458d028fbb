package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.user.UserSettingsObject;

/**
 * The user's notification and timer settings as last saved, kept across restarts. Until a
 * settings object is stored, getData gives a default one.
 */
public class UserSettingsCache {

    private static UserSettingsCache instance;

    private final ObjectFile file = new ObjectFile("UserSettingsCache");
    private UserSettingsObject data;

    public static synchronized UserSettingsCache getSharedInstance() {
        if (instance == null) {
            instance = new UserSettingsCache();
        }
        return instance;
    }

    public synchronized boolean hasData() {
        return this.load() != null;
    }

    public synchronized UserSettingsObject getData() {
        UserSettingsObject stored = this.load();
        // The default is not stored, so hasData stays false until setData.
        return stored != null ? stored : new UserSettingsObject();
    }

    public synchronized void setData(UserSettingsObject data) {
        // Memory is set first, so later reads see the new settings even if the file write fails.
        this.data = data;
        this.file.write(data);
    }

    private UserSettingsObject load() {
        // The file is read only while nothing is held. After that, the copy in memory is what
        // hasData and getData return. A failed read is retried on the next call.
        if (this.data == null) {
            this.data = (UserSettingsObject) this.file.read();
        }
        return this.data;
    }
}
