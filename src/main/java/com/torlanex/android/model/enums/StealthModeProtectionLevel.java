package com.torlanex.android.model.enums;

/**
 * Stealth mode protection level; the code is what is stored in the preferences.
 */
public enum StealthModeProtectionLevel {
    LOW(0),
    MEDIUM(1),
    HIGH(2),
    CUSTOM(3);

    private final int code;

    StealthModeProtectionLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return level with this code, or null if there is none
     */
    public static StealthModeProtectionLevel getByCode(int code) {
        for (StealthModeProtectionLevel level : values()) {
            if (level.code == code) {
                return level;
            }
        }
        return null;
    }
}
