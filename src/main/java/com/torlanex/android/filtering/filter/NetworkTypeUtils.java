package com.torlanex.android.filtering.filter;

/**
 * Network types of the statistics screens.
 */
public final class NetworkTypeUtils {

    private NetworkTypeUtils() {
    }

    /**
     * @return the network type shown when none is chosen: all networks
     */
    public static NetworkType getDefault() {
        return NetworkType.ANY;
    }
}
