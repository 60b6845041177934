package com.torlanex.corelibs.proxy;

import java.util.EnumSet;

/**
 * Why the content of a response was changed; bit flags as the native side reports them.
 */
public enum ModifiedContentReason {
    NONE(0),
    COSMETIC_RULE(1),
    HTML_ELEM_REMOVED(1 << 1),
    REPLACE_RULE(1 << 2);

    private final int rawValue;

    ModifiedContentReason(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * The reasons whose bits are set; NONE is never added and unknown bits are ignored.
     */
    public static EnumSet<ModifiedContentReason> toEnumSet(int flags) {
        EnumSet<ModifiedContentReason> enumSet = EnumSet.noneOf(ModifiedContentReason.class);
        for (ModifiedContentReason e : values()) {
            if (e.rawValue != 0 && (e.rawValue & flags) != 0) {
                enumSet.add(e);
            }
        }
        return enumSet;
    }
}
