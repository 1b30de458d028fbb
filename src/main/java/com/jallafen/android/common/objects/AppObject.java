package com.jallafen.android.common.objects;

import java.io.Serializable;

/**
 * Base of the app's form objects: an id and a name, serializable so forms can be deep-copied,
 * bundled and cached.
 */
public class AppObject implements Serializable {

    /**
     * Boxed so it can be null while no id has been set.
     */
    protected Long id;
    protected String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
