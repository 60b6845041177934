/*
 * Immutable record of one request's or connection's blocking counts; the package-private
 * constructor means only this package creates it (EventBus.postFilteringStats), and bus
 * subscribers read the public final fields.
 */
package com.torlanex.android.filtering.events;

import com.torlanex.android.filtering.filter.FilteringMode;

/**
 * Blocking statistics of one request or connection, for the per-app statistics.
 */
public class FilteringStatsEvent {

    public final String packageName;
    public final FilteringMode mode;
    public final String host;
    public final int filterListId;
    public final int blockedCount;
    public final int threatCount;

    /**
     * Stores the arguments as given, with no null or range checks.
     */
    FilteringStatsEvent(String packageName, FilteringMode mode, String host, int filterListId, int blockedCount, int threatCount) {
        this.packageName = packageName;
        this.mode = mode;
        this.host = host;
        this.filterListId = filterListId;
        this.blockedCount = blockedCount;
        this.threatCount = threatCount;
    }
}
