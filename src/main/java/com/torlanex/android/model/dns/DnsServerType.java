package com.torlanex.android.model.dns;

/**
 * Protocol of a DNS server; the constant name is what is stored.
 */
public enum DnsServerType {
    /** Plain DNS. */
    REGULAR,
    /** DNSCrypt. */
    ENCRYPTED,
    /** DNS-over-HTTPS. */
    DOH,
    /** DNS-over-TLS. */
    DOT,
    /** DNS-over-QUIC. */
    DOQ
}
