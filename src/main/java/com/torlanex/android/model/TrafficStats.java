package com.torlanex.android.model;

/**
 * Traffic and blocking counters of an app (or of all apps) over a period.
 */
public class TrafficStats {

    /** Filtered traffic in bytes, shown in the protection status notification. */
    public long traffic;
    /** Bytes sent and received. */
    public long trafficUp;
    public long trafficDown;
    /** Bytes saved by blocking. */
    public long trafficSaved;
    public int bannerCount;
    public int threatCount;
    public int trackerCount;
    public long requestCount;

    /**
     * @return bytes sent plus bytes received
     */
    public long getTotal() {
        return trafficUp + trafficDown;
    }

    /**
     * @return the number of blocked items: banners, threats and trackers
     */
    public long getCount() {
        return (long) bannerCount + threatCount + trackerCount;
    }

    /**
     * Adds the counters of another stats object to this one.
     */
    public void merge(TrafficStats other) {
        traffic += other.traffic;
        trafficUp += other.trafficUp;
        trafficDown += other.trafficDown;
        trafficSaved += other.trafficSaved;
        bannerCount += other.bannerCount;
        threatCount += other.threatCount;
        trackerCount += other.trackerCount;
        requestCount += other.requestCount;
    }
}
