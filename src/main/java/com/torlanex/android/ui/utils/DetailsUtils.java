package com.torlanex.android.ui.utils;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatting of the numbers and details shown on the details screens and in notifications.
 */
public class DetailsUtils {

    private DetailsUtils() {
    }

    /**
     * @return the count with the grouping of the context's language, e.g. 12345 as "12,345"
     */
    public static String formatCount(Context context, long count) {
        Locale locale = context.getResources().getConfiguration().locale;
        return NumberFormat.getIntegerInstance(locale == null ? Locale.getDefault() : locale).format(count);
    }
}
