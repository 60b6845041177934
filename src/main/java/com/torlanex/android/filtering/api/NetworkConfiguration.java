package com.torlanex.android.filtering.api;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.filter.ExcludedApps;
import com.torlanex.corelibs.network.Protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Network-level settings of the VPN: the outbound proxy, the excluded apps, the apps allowed to
 * use QUIC, DNS interception and the bypass/redirect rules.
 */
public class NetworkConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Apps allowed to use QUIC, by package name (with their uid).
     */
    public static class QuicExclusions implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Map<String, Integer> apps = new HashMap<>();
    }

    /**
     * The outbound proxy the traffic goes through, or null.
     */
    @Nullable
    public FilteringConfiguration outboundProxy;

    public QuicExclusions quicExclusions = new QuicExclusions();

    public ExcludedApps excludedApps = new ExcludedApps();

    /**
     * Whether the DNS traffic is taken into the VPN through its fake DNS server.
     */
    public boolean interceptDns;

    /**
     * Bypass and redirect rules, the first matching one applies.
     */
    public List<NetworkRule> networkRules = new ArrayList<>();

    /**
     * @return the first rule for a connection to the address over the protocol, or null
     */
    @Nullable
    public NetworkRule findNetworkRule(InetSocketAddress address, Protocol protocol) {
        for (NetworkRule rule : networkRules) {
            if (rule.matches(address, protocol)) {
                return rule;
            }
        }
        return null;
    }
}
