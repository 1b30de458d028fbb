package com.jallafen.android.common.interfaces;

import org.joda.time.DateTime;

/**
 * A calendar component whose selected day can be set.
 */
public interface ISelectAdapter {
    /**
     * The meaning of the returned flag is left to each implementation.
     */
    boolean setSelectDay(DateTime day);
}
