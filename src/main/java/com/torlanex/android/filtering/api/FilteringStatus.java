package com.torlanex.android.filtering.api;

import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.service.ProtectionService;

import java.util.List;

/**
 * A snapshot of the DNS filtering state, as DnsService.getStatus makes it.
 */
public class FilteringStatus {

    /** DNS filtering is switched on. */
    public boolean dnsEnabled;

    /** DNS blocking (and its request counters) is switched on. */
    public boolean statisticsEnabled;

    /** State of the protection. */
    public ProtectionService.ProtectionStatus protectionStatus;

    /** The enabled DNS filters; null while DNS filtering is not active. */
    public List<DnsFilter> filtersInfo;

    /** State of the DNS filtering server; null while DNS filtering is not active. */
    public ProtectionService.ProtectionStatus dnsServerStatus;
}
