package com.torlanex.android.ui.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.torlanex.android.function.BooleanProvider;
import com.torlanex.android.function.ValueSupplier;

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

    /**
     * Appends the detail when the check says it is there; the value is read only then.
     *
     * @see #appendDetail(Context, StringBuilder, int, String, boolean)
     */
    public static void appendDetailIfPresent(Context context, StringBuilder html, @StringRes int labelResId,
                                             BooleanProvider present, ValueSupplier<String> value, boolean isLink) {
        if (present.get()) {
            appendDetail(context, html, labelResId, value.get(), isLink);
        }
    }

    /**
     * Appends a labelled detail to HTML text, after a blank line when the text is not empty: the
     * label in bold, a line break, then the escaped value, as a link to itself when isLink. A null
     * value appends nothing. E.g. "<b>Version:</b><br>1.2".
     */
    public static void appendDetail(Context context, StringBuilder html, @StringRes int labelResId,
                                    @Nullable String value, boolean isLink) {
        if (value == null) {
            return;
        }
        if (html.length() > 0) {
            html.append("<br><br>");
        }
        String escaped = TextUtils.htmlEncode(value);
        html.append("<b>").append(TextUtils.htmlEncode(context.getString(labelResId))).append(":</b><br>")
                .append(isLink ? "<a href=\"" + escaped + "\">" + escaped + "</a>" : escaped);
    }
}
