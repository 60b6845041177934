/*
 * Decodes raw request status values either as one exact value or as a bitmask of flags.
 */
package com.torlanex.corelibs.proxy;

import java.util.EnumSet;

public enum RequestStatus {
    NONE(0),
    MODIFIED_META(1),
    MODIFIED_CONTENT(2),
    ALLOWED(4),
    BLOCKED(8);

    RequestStatus(int value) {
        this.rawValue = value;
    }
    private final int rawValue;

    /**
     * Returns NONE for any value without an exact match.
     */
    static RequestStatus exactStatus(int rawValue) {
        for(RequestStatus status : values()) {
            if(rawValue == status.rawValue) {
                return status;
            }
        }

        return RequestStatus.NONE;
    }

    /**
     * NONE is skipped because its zero value matches nothing; 12 gives {ALLOWED, BLOCKED}.
     */
    static EnumSet<RequestStatus> toEnumSet(int rawValues) {
        EnumSet<RequestStatus> set = EnumSet.noneOf(RequestStatus.class);
        for(RequestStatus status : values()) {
            if(status.rawValue != 0 && (status.rawValue & rawValues) != 0)
                set.add(status);
        }

        return set;
    }
}
