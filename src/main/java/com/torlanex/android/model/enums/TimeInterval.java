package com.torlanex.android.model.enums;

/**
 * Time interval of the statistics screens.
 */
public enum TimeInterval {
    ONE_DAY(1),
    SEVEN_DAYS(7),
    THIRTY_DAYS(30);

    private final int days;

    TimeInterval(int days) {
        this.days = days;
    }

    /**
     * @return length of the interval in days
     */
    public int getDays() {
        return days;
    }
}
