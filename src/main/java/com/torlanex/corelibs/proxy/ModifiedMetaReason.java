/*
 * Lists reasons, each tied to one bit flag, and decodes an integer of combined flags into the set
 * of reasons it holds.
 */
package com.torlanex.corelibs.proxy;

import java.util.EnumSet;

public enum ModifiedMetaReason {
    NONE(0),
    CSP_RULE(1),
    COOKIE_RULE(1 << 1),
    STEALTHMODE(1 << 2),
    PARENTAL_CONTROL(1 << 3),
    REMOVEHEADER_RULE(1 << 4);

    private final int rawValue;

    ModifiedMetaReason(int rawValue) {
        this.rawValue = rawValue;
    }

    public static EnumSet<ModifiedMetaReason> toEnumSet(int flags) {
        EnumSet<ModifiedMetaReason> enumSet = EnumSet.noneOf(ModifiedMetaReason.class);
        for (ModifiedMetaReason e : ModifiedMetaReason.values()) {
            // NONE has no bit, so it is never added, and flags of 0 yield an empty set.
            if (e.rawValue == 0) {
                continue;
            }

            // For flags 18 (binary 10010), this adds COOKIE_RULE (2) and REMOVEHEADER_RULE (16).
            if ((e.rawValue & flags) != 0) {
                enumSet.add(e);
            }
        }
        return enumSet;
    }
}
