package com.torlanex.android.model.enums;

/**
 * Type of the protection status notification icon; the code is what is stored in the preferences.
 */
public enum NotificationIconType {
    DEFAULT(0),
    LOW_PRIORITY(1),
    NONE(2);

    private final int code;

    NotificationIconType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return type with this code, DEFAULT for an unknown code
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
