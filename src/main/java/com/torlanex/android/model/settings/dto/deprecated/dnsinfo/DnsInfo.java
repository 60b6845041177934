package com.torlanex.android.model.settings.dto.deprecated.dnsinfo;

import com.torlanex.android.model.dns.DnsServerType;

import java.util.List;

import lombok.Data;

/**
 * DNS server entry of scheme versions 61 to 69, before {@link com.torlanex.android.model.dns.DnsServer}:
 * the provider name (null for a custom server), the server type and its upstreams.
 */
@Data
public class DnsInfo {
    private String id;
    private String name;
    private String provider;
    private DnsServerType serverType;
    private List<String> upstreams;
}
