package com.torlanex.android.filtering.filter;

/**
 * How the traffic is taken for filtering.
 */
public enum FilteringMode {
    VPN,
    PROXY_MANUAL,
    PROXY_TRANSPARENT;

    private static volatile FilteringMode current = VPN;

    /**
     * @return the mode protection runs in (VPN unless another mode was set)
     */
    public static FilteringMode getCurrent() {
        return current;
    }

    /**
     * Sets the mode protection runs in.
     */
    public static void setCurrent(FilteringMode mode) {
        current = mode;
    }
}
