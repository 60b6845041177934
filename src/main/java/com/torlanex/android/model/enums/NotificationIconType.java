package com.torlanex.android.model.enums;

/**
 * How the protection status notification is shown; the code is what the preferences store.
 */
public enum NotificationIconType {
    /** Shown with default priority. */
    DEFAULT(0),
    /** Shown with minimal priority (no status bar icon). */
    LOW_PRIORITY(1),
    /** Not shown, except for pauses the user asked to be told of. */
    NONE(2);

    private final int code;

    NotificationIconType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the type with the given code; DEFAULT for an unknown code
     */
    public static NotificationIconType getByCode(int code) {
        for (NotificationIconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DEFAULT;
    }
}
