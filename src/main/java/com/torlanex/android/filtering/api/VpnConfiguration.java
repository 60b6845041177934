package com.torlanex.android.filtering.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the VPN interface and its TCP/IP stack.
 */
public class VpnConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public String sessionName = "Torlanex";
    public int mtu = 1500;

    public String ipv4Address = "172.18.0.1";
    /** Route only a single IPv4 host into the VPN, so IPv4 traffic bypasses it. */
    public boolean bypassIpv4;
    /** Route 0.0.0.0/0 instead of the computed routes. */
    public boolean useDefaultIpv4Route;
    /** Always use the computed routes (no default route on quirky networks). */
    public boolean useComplexIpv4Route;
    /** Newline-separated CIDRs kept out of the VPN (lines starting with // are comments). */
    public String excludedIpv4Routes = "";

    public String ipv6Address = "fdfd:ad:ad::1";
    /** Handle IPv6 even without global IPv6 connectivity. */
    public boolean forceIpv6;
    public boolean ipv6FilteringDisabled;
    /** Route only a single IPv6 host into the VPN, so IPv6 traffic bypasses it. */
    public boolean bypassIpv6;
    /** Newline-separated IPv6 CIDRs kept out of the VPN. */
    public String excludedIpv6Routes = "";

    /** $network rules by filter list id. */
    public Map<Integer, List<String>> networkRules = new HashMap<>();

    /** File the stack writes a packet capture to, or null. */
    public String tcpDumpPath;

    public boolean blockStunForBrowsers;
    /** Guess the owner of a connection from earlier ones first. */
    public boolean android10Workaround;
}
