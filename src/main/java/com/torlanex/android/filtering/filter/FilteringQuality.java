package com.torlanex.android.filtering.filter;

/**
 * Quality of the content blocking; the code is what is stored in the preferences.
 */
public enum FilteringQuality {
    FULL(0),
    HIGH_SPEED(1);

    private final int code;

    FilteringQuality(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return quality with this code, or null if there is none
     */
    public static FilteringQuality getByCode(int code) {
        for (FilteringQuality quality : values()) {
            if (quality.code == code) {
                return quality;
            }
        }
        return null;
    }
}
