package com.torlanex.android.filtering.events;

/**
 * One processed DNS request, for the DNS request counters.
 */
public class DnsStatisticsEvent {

    /**
     * True when the request was blocked.
     */
    public final boolean blocked;

    DnsStatisticsEvent(boolean blocked) {
        this.blocked = blocked;
    }
}
