package com.torlanex.android.model;

/**
 * How much of the device's traffic the protection handles, as a whole percentage (0..100). The
 * day-one promo notification shows it.
 */
public class AppEfficiency {

    private final int value;

    public AppEfficiency(int value) {
        this.value = Math.max(0, Math.min(100, value));
    }

    /**
     * @return the efficiency in percent, 0..100
     */
    public int getValue() {
        return value;
    }
}
