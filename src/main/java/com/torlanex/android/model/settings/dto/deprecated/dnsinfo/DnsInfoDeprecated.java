package com.torlanex.android.model.settings.dto.deprecated.dnsinfo;

import lombok.Data;

/**
 * Fields shared by the DNS server entries stored before the dnsproxy form ({@link DnsInfo}).
 */
@Data
public abstract class DnsInfoDeprecated {
    private String id;
    private String name;
}
