package com.torlanex.android.model.enums;

/**
 * Period of the automatic filters update.
 */
public enum AutoUpdatePeriod {
    SIX_HOURS(6),
    TWELVE_HOURS(12),
    ONE_DAY(24),
    TWO_DAYS(48);

    private final int hours;

    AutoUpdatePeriod(int hours) {
        this.hours = hours;
    }

    /**
     * @return length of the period in hours
     */
    public int getHours() {
        return hours;
    }
}
