package com.torlanex.android.filtering.filter;

/**
 * Network type of the traffic statistics.
 */
public enum NetworkType {
    ANY(0),
    WIFI(1),
    MOBILE(2);

    private final int value;

    NetworkType(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }

    /**
     * @return network type with this value, ANY for an unknown value
     */
    public static NetworkType fromInt(int value) {
        for (NetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ANY;
    }
}
