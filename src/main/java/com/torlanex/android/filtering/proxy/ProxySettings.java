package com.torlanex.android.filtering.proxy;

import com.torlanex.corelibs.network.OutboundProxyMode;

import lombok.Data;

/**
 * Address, type and credentials of an outbound proxy.
 */
@Data
public class ProxySettings {
    private OutboundProxyMode proxyType;
    private String proxyHost;
    private int proxyPort;
    private String login;
    private String password;
}
