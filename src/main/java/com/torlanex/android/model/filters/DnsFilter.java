/*
 * Holds one DNS filter list's id, rule count, enabled flag, name, download URL and last update
 * time. Lombok's @Data generates the accessors, equals, hashCode and toString, and
 * @NoArgsConstructor adds an empty constructor beside the all-fields one.
 */
package com.torlanex.android.model.filters;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A DNS filter list and its state. Natural order is by filter id.
 */
@Data
@NoArgsConstructor
public class DnsFilter implements Comparable<DnsFilter> {
    private int filterId;
    private int rulesCount;
    private boolean enabled;
    private String name;
    private String subscriptionUrl;
    private Date timeUpdated;

    public DnsFilter(int filterId, int rulesCount, boolean enabled, String name, String subscriptionUrl, Date timeUpdated) {
        this.filterId = filterId;
        this.rulesCount = rulesCount;
        this.enabled = enabled;
        this.name = name;
        this.subscriptionUrl = subscriptionUrl;
        this.timeUpdated = timeUpdated;
    }

    @Override
    public int compareTo(DnsFilter other) {
        // Only the id is compared, so filter 3 sorts before filter 10 whatever their names or
        // states.
        return Integer.compare(filterId, other.filterId);
    }
}
