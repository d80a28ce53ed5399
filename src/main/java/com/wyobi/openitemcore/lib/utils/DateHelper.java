/*
 * Moves dates to the start or end of their day in the default time zone by copying them into a
 * Calendar and setting the time fields.
 */
package com.wyobi.openitemcore.lib.utils;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /** Today at midnight (00:00:00.000, local time). */
    public static Date getToday() {
        return setTimeToMidnight(new Date());
    }

    /** The same day at 00:00:00.000. */
    public static Date setTimeToMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The passed Date is only read, so it stays unchanged.
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The same day at 23:59:59.999. */
    public static Date setTimeToJustBeforeMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /** Midnight on the first day of next month. */
    public static Date getDateFirstOfNextMonth() {
        Calendar calendar = Calendar.getInstance();
        // Starting from today's midnight carries the zero time into the result; the month add
        // rolls December into January of the next year.
        calendar.setTime(getToday());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }
}
