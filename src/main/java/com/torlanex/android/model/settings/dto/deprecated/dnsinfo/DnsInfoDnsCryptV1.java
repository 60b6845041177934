package com.torlanex.android.model.settings.dto.deprecated.dnsinfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * DNS server entry of scheme versions before 40 (dnscrypt-proxy v1): plain addresses, or for an
 * encrypted server its address with the DNSCrypt public key and provider name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DnsInfoDnsCryptV1 extends DnsInfoDeprecated {
    private List<String> address;
    private boolean encrypted;
    private String dnsCryptPublicKey;
    private String dnsCryptProviderName;
}
