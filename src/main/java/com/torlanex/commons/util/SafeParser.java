/*
 * Parses decimal text to an Integer, giving null instead of throwing for null, malformed or
 * out-of-range input.
 */
package com.torlanex.commons.util;

public final class SafeParser {
    public static Integer toIntegerOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return null;
        }
    }
}
