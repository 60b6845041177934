package com.torlanex.android.model.settings.dto.deprecated.dnsinfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * DNS server entry of scheme versions 40 to 52 (dnscrypt-proxy v2): plain addresses, or for an
 * encrypted server its DNS stamp.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DnsInfoDnsCryptV2 extends DnsInfoDeprecated {
    private List<String> address;
    private boolean encrypted;
    private String sdns;
}
