/*
 * Picks a plural form from a caller-supplied list by mapping the locale's language code to a
 * numbered rule. Languages not listed use rule 1: form 0 for exactly 1, form 1 otherwise. If the
 * list is too short for the chosen index, the last form is returned; an empty list gives an empty
 * string.
 */
package com.torlanex.commons.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PluralForms {
    /**
     * Each language code appears in only one group, so the HashMap's iteration order does not
     * affect the lookup.
     */
    private static Map<Integer, List<String>> languageGroups = new HashMap<>();

    static {
        languageGroups.put(0, Arrays.asList("in", "ko", "zh", "tr", "hy", "ja"));
        languageGroups.put(1, Arrays.asList("de", "en", "es", "et", "fi", "hu", "it", "nb", "nl", "pt", "sv", "vi", "da", "ar"));
        languageGroups.put(2, Collections.singletonList("fr"));

        languageGroups.put(7, Arrays.asList("bg", "hr", "ru", "sr", "uk", "be"));
        languageGroups.put(8, Arrays.asList("cs", "sk"));

        languageGroups.put(9, Collections.singletonList("pl"));
    }

    public static String pluralize(int value, Locale locale, List<String> pluralForms) {
        String language = locale.getLanguage();
        int rule = 1;

        for (Map.Entry<Integer, List<String>> e : languageGroups.entrySet()) {
            if (e.getValue().contains(language)) {
                rule = e.getKey();
                break;
            }
        }

        try {
            // Java's % keeps the sign, so negative values reach form 2 in rules 7, 8 and 9.
            switch (rule) {
                case 0:
                    return pluralForms.get(0);
                // 0 and 1 both take form 0 here, unlike rule 1, where 0 takes the plural form.
                case 2:
                    return pluralForms.get(value > 1 ? 1 : 0);
                case 7:
                    // Decided by the last two digits: 1, 21 and 101 give form 0; 2–4 and 22–24
                    // give form 1; 11, 111, 12–14, 112–114 and 5–0 endings give form 2.
                    if (value % 10 == 1 && value % 100 != 11) {
                        return pluralForms.get(0);
                    } else if (value % 10 >= 2 && value % 10 <= 4 && (value % 100 < 12 || value % 100 > 14)) {
                        return pluralForms.get(1);
                    } else {
                        return pluralForms.get(2);
                    }
                // Matches exact values only: 2 to 4 give form 1, but 22 or 0 give form 2.
                case 8:
                    if (value == 1) {
                        return pluralForms.get(0);
                    } else if (value >= 2 && value <= 4) {
                        return pluralForms.get(1);
                    } else {
                        return pluralForms.get(2);
                    }
                // Like rule 7, except that only exactly 1 is singular, so 21 takes form 2 while 22
                // takes form 1.
                case 9:
                    if (value == 1) {
                        return pluralForms.get(0);
                    } else if (value % 10 >= 2 && value % 10 <= 4 && (value % 100 < 12 || value % 100 > 14)) {
                        return pluralForms.get(1);
                    } else {
                        return pluralForms.get(2);
                    }
                case 1:
                default:
                    return pluralForms.get(value == 1 ? 0 : 1);
            }
        } catch (IndexOutOfBoundsException e) {
            if (pluralForms.size() > 0) {
                return pluralForms.get(pluralForms.size() - 1);
            }
        }

        return "";
    }
}
