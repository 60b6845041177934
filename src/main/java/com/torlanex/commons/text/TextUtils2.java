package com.torlanex.commons.text;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers: splitting into mutable lists, suffix removal and truncation.
 */
public final class TextUtils2 {

    /**
     * Length {@link #truncate(String)} cuts longer text to.
     */
    public static final int MAX_LENGTH = 1024;

    private TextUtils2() {
    }

    /**
     * Splits text on any of the separator characters; adjacent separators give no empty parts.
     *
     * @return a mutable list, empty for null or empty text
     */
    public static List<String> split(String text, String separatorChars) {
        return split(text, separatorChars, false);
    }

    /**
     * Splits text on any of the separator characters; with trim each part is trimmed and blank
     * parts are dropped.
     *
     * @return a mutable list, empty for null or empty text
     */
    public static List<String> split(String text, String separatorChars, boolean trim) {
        List<String> result = new ArrayList<>();
        String[] parts = StringUtils.split(text, separatorChars);
        if (parts == null) {
            return result;
        }
        for (String part : parts) {
            String value = trim ? part.trim() : part;
            if (!trim || !value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Removes the suffix from the end of text once, if it is there.
     */
    public static String removeSuffix(String suffix, String text) {
        return StringUtils.removeEnd(text, suffix);
    }

    /**
     * Cuts text to {@link #MAX_LENGTH} characters; null stays null.
     */
    public static String truncate(String text) {
        return StringUtils.truncate(text, MAX_LENGTH);
    }
}
