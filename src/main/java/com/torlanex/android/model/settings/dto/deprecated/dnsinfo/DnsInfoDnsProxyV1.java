package com.torlanex.android.model.settings.dto.deprecated.dnsinfo;

import com.torlanex.android.model.dns.DnsServerType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * DNS server entry of scheme versions 53 to 60 (first dnsproxy form): the server type, its
 * provider name, and plain addresses (REGULAR) or a DNS stamp (any other type).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DnsInfoDnsProxyV1 extends DnsInfoDeprecated {
    private String provider;
    private DnsServerType serverType;
    private List<String> address;
    private String sdns;
}
