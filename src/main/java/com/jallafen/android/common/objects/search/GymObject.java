package com.jallafen.android.common.objects.search;

/**
 * A gym kept in the local store, looked up by its id; its term is the gym's name.
 */
public class GymObject extends SearchObjectBase {

    public String getUId() {
        return this.id;
    }

    /**
     * Shows the gym by its name wherever toString() is used.
     */
    @Override
    public String toString() {
        return this.term;
    }
}
