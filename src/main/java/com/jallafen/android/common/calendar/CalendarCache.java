/*
 * Caches one CalendarDay per date in a static two-level map keyed by year and then by day of year.
 * Entries are created on first lookup, so every caller asking for the same date gets the same
 * object until clearMap empties the cache.
 */
package com.jallafen.android.common.calendar;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class CalendarCache {

    /**
     * Created lazily by getMap; for example, 1 March 2024 is stored under year 2024 and day of
     * year 61.
     */
    private static HashMap<Integer, HashMap<Integer, CalendarDay>> mStateMap;

    protected static HashMap<Integer, HashMap<Integer, CalendarDay>> getMap() {
        if (mStateMap == null) {
            mStateMap = new HashMap<Integer, HashMap<Integer, CalendarDay>>();
        }

        return mStateMap;
    }

    public static CalendarDay getCalendarDayForDay(DateTime date) {
        CalendarDay calendarDay = getYearMap(date.getYear()).get(date.getDayOfYear());
        if (calendarDay == null) {

            // The cached day is keyed by its local date and stored at start of day in UTC,
            // so it is only consistent as long as callers share the same timezone.
            LocalDate localDate = date.toLocalDate();
            calendarDay = new CalendarDay(localDate.toDateTimeAtStartOfDay(DateTimeZone.UTC));
            getYearMap(date.getYear()).put(date.getDayOfYear(), calendarDay);
        }
        return calendarDay;
    }

    public static CalendarDay getCalendarDayForDay(LocalDate date) {
        CalendarDay calendarDay = getYearMap(date.getYear()).get(date.getDayOfYear());
        if (calendarDay == null) {
            // The LocalDate overload needs no conversion and keys directly by the date's own year
            // and day of year.
            calendarDay = new CalendarDay(date.toDateTimeAtStartOfDay(DateTimeZone.UTC));
            getYearMap(date.getYear()).put(date.getDayOfYear(), calendarDay);
        }
        return calendarDay;
    }

    public static HashMap<Integer, CalendarDay> getYearMap(int year) {
        HashMap<Integer,CalendarDay> yearMap = getMap().get(year);
        if (yearMap == null) {
            yearMap = new HashMap<Integer, CalendarDay>();
            getMap().put(year, yearMap);
        }
        return yearMap;
    }

    public static void clearMap() {
        // Drops every year at once; objects already handed out stay with their holders, and later
        // lookups build new ones.
        getMap().clear();
    }

}
