package com.jallafen.android.common.adapters;

/**
 * Holds the contract of objects that a keyword filter can match.
 */
public abstract class PowerObjectViewFilterAdapter {

    public interface Filterable {
        /**
         * @return true when this object matches the keyword.
         */
        boolean filter(String keyword);
    }
}
