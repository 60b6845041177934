package com.torlanex.android.filtering.proxy;

import com.torlanex.corelibs.network.OutboundProxyConfig;
import com.torlanex.corelibs.network.OutboundProxyMode;

import java.io.Serializable;

import lombok.Data;

/**
 * Address, type and credentials of an outbound proxy.
 */
@Data
public class ProxySettings implements Serializable {
    private OutboundProxyMode proxyType;
    private String proxyHost;
    private int proxyPort;
    private String login;
    private String password;

    /**
     * @return the configuration the native engine takes for this proxy
     */
    public OutboundProxyConfig toProxyServerConfig() {
        return new OutboundProxyConfig(proxyType, proxyHost, proxyPort, login, password);
    }
}
