package com.jallafen.android.common.caches;

import java.io.Serializable;

/**
 * Who the signed-in user is, by id, for User.currentUser() to find that user's cached record when
 * prefs hold none. Until an id is stored, getData gives an empty record with id 0.
 */
public class UserInfoCache {

    private static UserInfoCache instance;

    private final ObjectFile file = new ObjectFile("UserInfoCache");

    /**
     * Serializable so ObjectFile can store it; the stored file holds exactly this one field.
     */
    public static class UserInfo implements Serializable {

        private final long id;

        public UserInfo(long id) {
            this.id = id;
        }

        public long getId() {
            return this.id;
        }
    }

    public static synchronized UserInfoCache getSharedInstance() {
        if (instance == null) {
            instance = new UserInfoCache();
        }
        return instance;
    }

    public UserInfo getData() {
        UserInfo data = (UserInfo) this.file.read();
        // No file or an unreadable one gives id 0 instead of null.
        return data != null ? data : new UserInfo(0L);
    }
}
