/*
 * Converts between epoch times, Joda DateTime values and display strings: birthdays, ages,
 * relative and elapsed times, membership length, month and weekday names, and day boundaries. All
 * methods are static and independent, but their units differ, so callers must check whether a
 * method takes seconds or milliseconds. getDayOfWeekFromString, getDayString and
 * getDayOfWeekFromJoda's result use Calendar numbering (1 = Sunday to 7 = Saturday), while
 * getFullDayString takes Joda numbering (1 = Monday).
 */
package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.NullUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    public DateUtils() {
        super();
    }

    /**
     * Input is in seconds and is scaled to milliseconds, then printed in UTC so the local zone
     * cannot shift the day; 86400 prints 01/02/1970.
     */
    public static String getBirthday(long birthdayMillis){
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC();
        return fmt.print(birthdayMillis * 1000);
    }

    /**
     * On the UTC zone, convertUTCToLocal adds a zero offset, so birthDate (milliseconds) is used
     * as is. The result is whole years with a leading space, such as " 1 year".
     */
    public static String getAge(long birthDate){
        Period period = new Period(DateTimeZone.UTC.convertUTCToLocal(birthDate), System.currentTimeMillis());
        int years = period.getYears();
        return " " + years + (years == 1 ? " year" : " years");
    }

    /**
     * Input is in seconds. Only the largest nonzero unit of the standard Period is shown, and
     * weeks are split out of days, so 10 days reads "1 week". Because " ago " is always appended,
     * 90 seconds gives "1 minute  ago ", and under one second gives just " ago ".
     */
    public static String getNotificationTimeString(long timeAgo) {
        Period period = new Period(DateTimeZone.UTC.convertUTCToLocal(timeAgo * 1000), System.currentTimeMillis());

        String value = "";

        if (period.getYears() > 0){
            value += period.getYears() + (period.getYears() == 1 ? " year " : " years ");
        } else if (period.getMonths() > 0){
            value += period.getMonths() + (period.getMonths() == 1 ? " month " : " months ");
        } else if(period.getWeeks() > 0) {
            value += period.getWeeks() + (period.getWeeks() == 1 ? " week " : " weeks ");
        } else if (period.getDays() > 0) {
            value += period.getDays() + (period.getDays() == 1 ? " day " : " days ");
        } else if (period.getHours() > 0) {
            value += period.getHours() + (period.getHours() == 1 ? " hour " : " hours ");
        } else if (period.getMinutes() > 0) {
            value += period.getMinutes() + (period.getMinutes() == 1 ? " minute " : " minutes ");
        } else if (period.getSeconds() > 0) {
            value += period.getSeconds() + (period.getSeconds() == 1 ? " second " : " seconds ");
        }

        value += " ago ";

        return value.isEmpty() ? "" : value;
    }

    /**
     * The value is in seconds despite its name: 1.5 becomes 1500 ms, and any fraction of a
     * millisecond is truncated.
     */
    public static String getTimeString(Double durationMillis) {
        return DateUtils.getTimeString((long)(durationMillis * 1000));
    }

    /**
     * Peels off days, hours, minutes and seconds in turn, subtracting each part before the next.
     * Zero parts are left out and leftover milliseconds are dropped, so 90061000 gives "1 day 1 hr
     * 1 min 1 sec" and 500 gives "".
     */
    public static String getTimeString(long duration) {

        if (duration < 1) {
            return "0 sec";
        }

        String time = "";

        long days = TimeUnit.MILLISECONDS.toDays(duration);
        duration -= TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -=  TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        if (days > 0) {
            time = appendComponent(time, days + " day");
            // The plural "s" is added right after the day count, before any later part, giving "2
            // days 3 hr".
            if (days > 1) {
                time += "s";
            }
        }

        if (hours > 0) {
            time = appendComponent(time, hours + " hr");
        }

        if (minutes > 0) {
            time = appendComponent(time, minutes + " min");
        }

        if (seconds > 0) {
            time = appendComponent(time, seconds + " sec");
        }

        return time;
    }

    /**
     * createdAt is in milliseconds, and 0 is read as unknown. Weeks are folded back into days, so
     * 1 year, 2 months, 1 week and 3 days gives "1 year 2 months 10 days".
     */
    public static String getMembershipLength(long createdAt){

        if(createdAt == 0) return " - ";

        DateTime now = new DateTime(DateTimeZone.UTC);
        Period period = new Period(createdAt, now.getMillis());

        int years = period.getYears();
        String value = "";

        if(years > 0){
            value += years + (years == 1 ? " year " : " years ");
        }

        int months = period.getMonths();
        if(months > 0){
            value += months + (months == 1 ? " month" : " months");
        }

        int days = period.getDays();
        int weeks = period.getWeeks();
        int totalDays = days + (weeks * 7);

        if(totalDays > 0 && months > 0){

            value += " " + totalDays + (totalDays == 1 ? " day" : " days");

        } else {

            // Without months, the days follow the year's trailing space directly, as in "1 year 5
            // days"; with no years either, the result can be "0 days".
            value += totalDays + (totalDays == 1 ? " day" : " days");

        }

        return value;
    }

    /**
     * Matching ignores case, and unknown names give 0. A null date throws NullPointerException.
     */
    public static int getDayOfWeekFromString(String date) {
        int returnInt = 0;

        if(date.equalsIgnoreCase("sunday")) {
            returnInt = 1;
        }
        if(date.equalsIgnoreCase("monday")) {
            returnInt = 2;
        }
        if(date.equalsIgnoreCase("tuesday")) {
            returnInt = 3;
        }
        if(date.equalsIgnoreCase("wednesday")) {
            returnInt = 4;
        }
        if(date.equalsIgnoreCase("thursday")) {
            returnInt = 5;
        }
        if(date.equalsIgnoreCase("friday")) {
            returnInt = 6;
        }
        if(date.equalsIgnoreCase("saturday")) {
            returnInt = 7;
        }

        return returnInt;

    }

    /**
     * calendarMonth is 1-based, so 1 maps to January and 12 to December; anything else gives
     * "error" followed by the year.
     */
    public static String getMonthYearString(int calendarMonth, int year) {

        String value = "";

        switch(calendarMonth -1) {

            case 0:
                value = "January";
                break;

            case 1:
                value = "February";
                break;

            case 2:
                value = "March";
                break;

            case 3:
                value = "April";
                break;

            case 4:
                value = "May";
                break;

            case 5:
                value = "June";
                break;

            case 6:
                value = "July";
                break;

            case 7:
                value = "August";
                break;

            case 8:
                value = "September";
                break;

            case 9:
                value = "October";
                break;

            case 10:
                value = "November";
                break;

            case 11:
                value = "December";
                break;

            default:
                value = "error";
                break;

        }


        return(value + " " + year);

    }

    public static boolean isCurrentDay(DateTime date) {
        return isSameDay(new DateTime(), date);
    }

    /**
     * Compares day-of-year and year, each read in its own DateTime's zone; if either argument is
     * null, the result is false.
     */
    public static boolean isSameDay(DateTime date1, DateTime date2) {

        if(NullUtils.objectNull(date1, date2)) return false;

        return date1.getDayOfYear() == date2.getDayOfYear() && date1.getYear() == date2.getYear();

    }

    /**
     * Shifts the date forward one day and compares it with now in the default zone; a null date
     * throws.
     */
    public static boolean isYesterday(DateTime date1) {

        // Calculate offset
        DateTime secondDate = date1.plusDays(1);

        return isSameDay(secondDate, DateUtils.getLenientDay());

    }

    /**
     * Input is in seconds. %2d pads each number with a space, and hours appear only when nonzero,
     * so 3725 gives " 1hr  2m  5s".
     */
    public static String getMinuteSecondDisplay(long time) {

        long hours = TimeUnit.SECONDS.toHours(time);
        time -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toSeconds(minutes);
        long seconds = time;

        String value = "";

        if (hours > 0) {
            value += String.format("%2dhr ", hours);
        }

        value += String.format("%2dm %2ds", minutes, seconds);

        return value;
    }

    /**
     * Period(0, seconds) treats the value as a millisecond end instant, so 65000 gives "01:05".
     * Days are never shown, so spans past 24 hours lose whole days.
     */
    public static String getTimerTime(long seconds) {

        Period period = new Period(0, seconds);

        String value = "";

        if (period.getHours() > 0) {
            value += String.format("%02d:", period.getHours());
        }

        value += String.format("%02d:%02d", period.getMinutes(), period.getSeconds());

        return value;
    }



    /**
     * A separating space is added only once something is already present.
     */
    private static String appendComponent(String value, String component) {
        if (value.length() > 0) {
            value += " ";
        }

        value += component;

        return value;
    }

    /**
     * Lower-cases each entry into a new array; a null entry throws.
     */
    public static JSONArray getDaysArray(List<String> daysArray) {

        JSONArray toReturn = new JSONArray();

        for(int i = 0; i < daysArray.size(); i++) {
            toReturn.add(daysArray.get(i).toLowerCase());
        }

        return toReturn;

    }

    /**
     * The lenient chronology adds out-of-range values instead of rejecting them, so month 13 lands
     * in January of the next year. Calendar then sets day 1 and time 00:00:00.000 in the default
     * zone, using the minimum values of fresh instances.
     */
    public static DateTime getFirstDayOfMonth(int year, int month) {
        LenientChronology lc = LenientChronology.getInstance(GregorianChronology.getInstance());
        DateTime dt = new DateTime(lc).withYear(year).withMonthOfYear(month);

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt.toDate());

        cal.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }

    /**
     * Setting DAY_OF_WEEK to Calendar's minimum (1, Sunday) moves to the Sunday of the Calendar
     * week containing that date. Which Sunday that is depends on the default locale's first day of
     * the week.
     */
    public static DateTime getFirstDayOfWeek(int year, int week) {
        LenientChronology lc = LenientChronology.getInstance(GregorianChronology.getInstance());
        DateTime dt = new DateTime(lc).withYear(year).withWeekOfWeekyear(week);

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt.toDate());

        cal.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_WEEK));
        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }

    public static int getDayOfWeekFromJoda(int day) {

        /** Joda weekday int value are 1 (Monday) to 7 (Sunday) **/
        int updatedDayIndex = 0;
        //update to java calendar values, 1 (Sunday) to 7 (Saturday)
        if(day == DateTimeConstants.SUNDAY) {
            updatedDayIndex = 1;
        } else {
            // Monday (1) to Saturday (6) shift up by one; Wednesday, 3, becomes 4.
            updatedDayIndex = day + 1;
        }

        return updatedDayIndex;

    }

    /**
     * Takes Calendar numbering 1 to 7; other values give "ERR".
     */
    public static String getDayString(int day) {

        String returnDayString = "";
        switch (day) {
            case 1: returnDayString = "SUN"; break;
            case 2: returnDayString = "MON"; break;
            case 3: returnDayString = "TUE"; break;
            case 4: returnDayString = "WED"; break;
            case 5: returnDayString = "THU"; break;
            case 6: returnDayString = "FRI"; break;
            case 7: returnDayString = "SAT"; break;
            default: returnDayString = "ERR"; break;
        }

        return returnDayString;

    }

    public static String getFullDayString(int day) {

        String returnDayString = "";

        // Joda numbering is shifted by one, so Monday (1) matches case 2 and Sunday (7) matches
        // case 8; 0 or values over 7 give "error".
        day += 1;

        switch(day) {

            case 2:
                returnDayString = "monday";
                break;

            case 3:
                returnDayString = "tuesday";
                break;

            case 4:
                returnDayString = "wednesday";
                break;

            case 5:
                returnDayString = "thursday";
                break;

            case 6:
                returnDayString = "friday";
                break;

            case 7:
                returnDayString = "saturday";
                break;

            case 8:
                returnDayString = "sunday";
                break;

            default:
                returnDayString = "error";
                break;

        }

        return returnDayString;

    }

    /**
     * Returns the current instant in the default zone. Because the chronology is lenient, later
     * field setters roll overflow forward instead of throwing.
     */
    public static DateTime getLenientDay() {
        return new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
    }

    public static String getMonthDayYear(DateTime date) {

        // Two-digit year, printed in the date's own zone.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yy");
        return fmt.print(date);

    }

    /**
     * Treats localMillis as wall-clock time in the device zone and converts it to the UTC instant,
     * then reads that instant's UTC fields. In a UTC+2 zone, 12:00 becomes 10:00. With strict set
     * to false, times in a DST gap are shifted instead of throwing.
     */
    public static LocalDateTime toUTC(long localMillis) {

        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        long utcMillis = zone.convertLocalToUTC(localMillis, false);

        return new LocalDateTime(utcMillis, DateTimeZone.UTC);

    }

    public static LocalDateTime toUTC(DateTime dateTime) {

        // Reads the instant's fields in UTC and ignores the DateTime's own zone.
        return new LocalDateTime(dateTime.getMillis(), DateTimeZone.UTC);

    }

    /**
     * Compares the text exactly against localized resource strings for one to seven; text that
     * matches none gives 0.
     */
    public static int convertStringNumberToInt(String numberString) {

        int numberValue = 0;

        if(numberString.equals(Application.getResourceString(R.string.one))) {
            numberValue = 1;
        } else if(numberString.equals(Application.getResourceString(R.string.two))) {
            numberValue = 2;
        } else if(numberString.equals(Application.getResourceString(R.string.three))) {
            numberValue = 3;
        } else if(numberString.equals(Application.getResourceString(R.string.four))) {
            numberValue = 4;
        } else if(numberString.equals(Application.getResourceString(R.string.five))) {
            numberValue = 5;
        } else if(numberString.equals(Application.getResourceString(R.string.six))) {
            numberValue = 6;
        } else if(numberString.equals(Application.getResourceString(R.string.seven))) {
            numberValue = 7;
        }

        return numberValue;

    }

    /**
     * Returns the instant 16 years before now, in epoch milliseconds.
     */
    public static long getAgeMinimumDate() {

        DateTime ageMinimum = getLenientDay();
        ageMinimum = ageMinimum.plusYears(-16);

        return ageMinimum.getMillis();

    }

    /**
     * Keeps the calendar date in the default zone and sets hour, minute, second and millisecond to
     * zero.
     */
    public static DateTime toMidnight(DateTime dateTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime.toDate());

        cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, Calendar.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, Calendar.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, Calendar.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }
}
