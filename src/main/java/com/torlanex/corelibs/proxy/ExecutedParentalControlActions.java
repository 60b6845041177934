package com.torlanex.corelibs.proxy;

import java.util.EnumSet;

/**
 * Bit flags; each action is one bit, so several combine into one int.
 */
public enum ExecutedParentalControlActions {
    /**
     * No automated actions are taken.
     */
    NONE(0),

    /**
     * Request is blocked.
     */
    BLOCKED(1),

    /**
     * Search query was modified to include the SafeSearch
     * option
     */
    MODIFIED_BY_SAFE_SEARCH(2),

    /**
     * Executable download blocked
     */
    EXECUTABLE_DOWNLOAD_BLOCKED(4),

    /**
     * Resource checked by parental control
     */
    CHECKED_BY_PARENTAL_CONTROL(8);

    private final int rawValue;

    ExecutedParentalControlActions(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Example: 9 yields BLOCKED and CHECKED_BY_PARENTAL_CONTROL; 0 gives an empty set.
     */
    public static EnumSet<ExecutedParentalControlActions> toEnumSet(int flags) {
        EnumSet<ExecutedParentalControlActions> options = EnumSet.noneOf(ExecutedParentalControlActions.class);

        for(ExecutedParentalControlActions e: values()) {
            if((e.rawValue != 0) && ((e.rawValue & flags) != 0)){
                options.add(e);
            }
        }

        return options;
    }
}
