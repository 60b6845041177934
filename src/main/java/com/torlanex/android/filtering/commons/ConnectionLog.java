/*
 * Writes one info-level log line through a shared SLF4J logger for each VPN connection that is
 * blocked or redirected, and keeps no other state.
 */
package com.torlanex.android.filtering.commons;

import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.filter.NativeFilterRule;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of the VPN's connection decisions.
 */
public final class ConnectionLog {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionLog.class);

    private ConnectionLog() {
    }

    public static void logBlocked(long connectionId, Protocol protocol, NativeFilterRule rule, String appName, String hostAddress) {
        // The rule must not be null, because its text and filter list id are read directly.
        logger.info("{} id={} Blocked connection of {} to {} by rule \"{}\" (filter {})", protocol, connectionId, appName, hostAddress, rule.ruleText, rule.filterListId);
    }

    public static void logRedirected(long connectionId, Protocol protocol, ConnectionInfo connectionInfo, InetSocketAddress remoteAddress, InetSocketAddress redirectAddress) {
        // The connectionInfo must not be null, because the app name comes from it; both addresses
        // print in their toString form.
        logger.info("{} id={} Redirected connection of {} from {} to {}", protocol, connectionId, connectionInfo.getAppName(), remoteAddress, redirectAddress);
    }
}
