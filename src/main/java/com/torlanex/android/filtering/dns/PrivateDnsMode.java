package com.torlanex.android.filtering.dns;

/**
 * Android's Private DNS modes.
 */
public enum PrivateDnsMode {
    PRIVATE_DNS_NONE,
    PRIVATE_DNS_OPPORTUNISTIC,
    PRIVATE_DNS_STRICT
}
