package com.galvanix.openitemsdk.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    public static final String CASE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ISO_DATE_ONLY_FORMAT = "yyyy-MM-dd";
    public static final String DATE_ONLY_FORMAT = "dd/MM/yyyy";

    private static String format(String pattern, Date date) {
        if (date == null)
            return null;
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /**
     * The date and time as the server's cases take them, e.g. "2024-01-31 17:05:00"; null for no
     * date.
     */
    public static String getCaseFormattedDate(Date date) {
        return format(CASE_DATE_FORMAT, date);
    }

    public static String getISODateOnlyFormatted(Date date) {
        return format(ISO_DATE_ONLY_FORMAT, date);
    }

    public static String getDateOnlyFormatted(Date date) {
        return format(DATE_ONLY_FORMAT, date);
    }

    /**
     * Now, for use in file names, e.g. "20240131_170500".
     */
    public static String getDateTimeFileNameFormatted() {
        return format("yyyyMMdd_HHmmss", new Date());
    }

    /**
     * Now, to the millisecond, e.g. "2024-01-31 17:05:00.123".
     */
    public static String getDateTimeMillisecondFormatted() {
        return format("yyyy-MM-dd HH:mm:ss.SSS", new Date());
    }
}
