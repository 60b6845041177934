package com.torlanex.android.dns.service;

import com.torlanex.android.dns.stats.DnsStatistics;
import com.torlanex.android.filtering.api.FilteringStatus;
import com.torlanex.android.model.FilterUpdateResult;
import com.torlanex.android.model.dns.DnsServer;

import java.util.List;

/**
 * DNS settings: the selected and the custom DNS servers, DNS filtering and blocking switches,
 * the DNS request counters and the DNS filtering status.
 */
public interface DnsService {

    /** @return the DNS request counters */
    DnsStatistics getStatistics();

    /** @return what the DNS filters update did; null when DNS filtering is not active */
    FilterUpdateResult checkDnsFiltersUpdate(boolean ignoreTimeFrame, boolean force);

    void setSelectedServer(DnsServer server);

    /**
     * Selects a server from text: "system" (the system's servers), a provider name, a server
     * name or one of its upstreams, or a comma-separated list of upstreams.
     *
     * @throws IllegalArgumentException when the text is none of these
     */
    void setDnsServers(String dnsServersString);

    /** Stores the custom servers. */
    void setServers(List<DnsServer> servers);

    void setDnsFilteringEnabled(boolean enabled);

    /** Zeroes the DNS request counters and saves them. */
    void resetStatistics();

    void setDnsStatisticsEnabled(boolean enabled);

    /** Saves the DNS request counters when they changed since the last save. */
    void saveStatistics();

    /** @return the custom servers */
    List<DnsServer> getServers();

    FilteringStatus getStatus();

    /** @return the selected server; null means the system's DNS servers */
    DnsServer getSelectedServer();

    void clearSelectedServer();

    boolean isDnsFilteringEnabled();

    boolean isStatisticsEnabled();

    /** @return true when DNS filtering is active and its filters are all in place */
    boolean isDnsRunning();
}
