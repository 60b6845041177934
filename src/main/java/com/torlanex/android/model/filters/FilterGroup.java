package com.torlanex.android.model.filters;

/**
 * Group of content filters; the code is the group id of the filters metadata.
 */
public enum FilterGroup {
    CUSTOM(0),
    AD_BLOCKING(1),
    PRIVACY(2),
    SOCIAL(3),
    ANNOYANCES(4),
    SECURITY(5),
    OTHER(6),
    LANGUAGE(7);

    private final int code;

    FilterGroup(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return group with this constant name (any letter case), or null
     */
    public static FilterGroup findByName(String name) {
        for (FilterGroup group : values()) {
            if (group.name().equalsIgnoreCase(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * @return group with this code, or null
     */
    public static FilterGroup findByCode(int code) {
        for (FilterGroup group : values()) {
            if (group.code == code) {
                return group;
            }
        }
        return null;
    }
}
