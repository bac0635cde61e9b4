package com.dramenex.koc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the app. A null date gives "".
 */
public class DateUtils2 {

    public static String formatDate(Date date) {
        return formatDate(date, "yyyy-MM-dd", Locale.getDefault());
    }

    public static String formatDate(Date date, String pattern, Locale locale) {
        return date == null ? "" : new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * The validity range, e.g. "2017-06-01 ~ 2017-06-30".
     */
    public static String formatDate(Date start, Date end) {
        return formatDate(start) + " ~ " + formatDate(end);
    }

    /**
     * Reads "yyyy-MM-dd"; null when the text is not such a date.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The form kept in the UpdateDateTime columns: epoch milliseconds as text, read back with
     * getLong. All such values have 13 digits, so max() over the text gives the newest.
     */
    public static String toDateTimeString(Date date) {
        return date == null ? null : String.valueOf(date.getTime());
    }
}
