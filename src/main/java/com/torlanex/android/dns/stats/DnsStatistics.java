/*
 * Holds running totals of DNS requests and of blocked requests. reset and increment lock the
 * instance, so concurrent updates are not lost. The fields are public and read directly by
 * callers.
 */
package com.torlanex.android.dns.stats;

/**
 * DNS requests statistics
 */
public final class DnsStatistics {

    public long totalRequests;

    public long blockedRequests;

    public DnsStatistics(long totalRequests, long blockedRequests) {
        this.totalRequests = totalRequests;
        this.blockedRequests = blockedRequests;
    }

    public final void reset() {
        synchronized (this) {
            totalRequests = 0L;
            blockedRequests = 0L;
        }
    }

    /**
     * Every call adds one request, and a blocked call also adds one blocked request.
     */
    public final void increment(boolean isBlocked) {
        synchronized (this) {
            totalRequests++;
            if (isBlocked) {
                blockedRequests++;
            }
        }
    }
}
