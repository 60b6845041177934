/*
 * Date helpers for a rounded whole-day difference and for pattern formatting.
 */
package com.torlanex.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Some date utilities
 */
public final class DateUtils2 {
    /**
     * @return count of days between two dates
     */
    public static int daysBetween(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return 0;

        // Milliseconds divided by 86,400,000, then rounded: 36 hours gives 2, and a date2 before
        // date1 gives a negative count.
        return (int) Math.round((double) (date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static String format(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
}
