/*
 * Runs a device-wide VPN. It builds a TUN interface from a VpnConfiguration and a
 * NetworkConfiguration, hands its descriptor to a native TCP/IP stack, and lets the nested
 * StackListener accept, reject, bypass or redirect each connect request the stack reports. Start
 * and stop arrive as intents with the actions "Start" and "Stop". A start is queued on the status
 * executor, which builds routes, excluded apps and the $network rule filter under a shared lock,
 * then runs the stack on a daemon thread. Static fields expose the running instance and stack, so
 * other code can protect sockets from the VPN and map socket addresses to connection ids; both are
 * null while stopped. Decisions are recorded in ConnectionPackageResolver and traffic in
 * ConnectionStats and a local map, and close events are posted to the EventBus.
 */
package com.torlanex.android.filtering.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;

import com.torlanex.android.filtering.commons.ConnectionLog;
import com.torlanex.android.filtering.commons.NetworkQuirks;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.filtering.commons.PackageUtils;
import com.torlanex.android.filtering.events.ConnectionStats;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.VpnServiceStatus;
import com.torlanex.android.filtering.filter.ConnectionFilter;
import com.torlanex.android.filtering.filter.ConnectionPackageResolver;
import com.torlanex.android.filtering.filter.ExcludedApps;
import com.torlanex.android.filtering.filter.FilteredUids;
import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.android.filtering.filter.PackageNameCache;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.commons.concurrent.Threads;
import com.torlanex.commons.io.IoUtils;
import com.torlanex.commons.net.AddressFormatter;
import com.torlanex.commons.net.IpNetwork;
import com.torlanex.corelibs.network.OutboundProxyConfig;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.corelibs.tcpip.ConnectionRequestResult;
import com.torlanex.corelibs.tcpip.ConnectionRequestResultType;
import com.torlanex.corelibs.tcpip.NativeTcpIpStack;
import com.torlanex.corelibs.tcpip.NativeTcpIpStackImpl;
import com.torlanex.corelibs.tcpip.NativeTcpIpStackListener;
import com.torlanex.corelibs.tcpip.TcpIpConnectionInfo;
import com.torlanex.filter.NativeFilterRule;
import com.torlanex.kit.compatibility.CompatibilityChecks;
import com.torlanex.kit.concurrent.dispatch.Dispatcher;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalVpnService service handles the Android Vpn configuration and works in coordination with
 * a TCP/IP stack to intercept and monitor the network traffic.
 */
public class LocalVpnService extends VpnService {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(LocalVpnService.class);

    /**
     * Dispatched when the TUN interface cannot be built for a restricted user account.
     */
    public static final class RestrictedUserFallback {
    }

    /**
     * Listens to the TCP/IP stack events and decides what to do with the connections.
     */
    static final class StackListener implements NativeTcpIpStackListener {

        /**
         * Maps connection ids to the last reported numbers of sent and received bytes.
         */
        private final Map<Long, MutablePair<Long, Long>> trafficByConnection = new ConcurrentHashMap<>();

        /**
         * Keeps the unblocking rules of the bypassed connections
         */
        private final Map<Long, NativeFilterRule> rulesByConnection = new ConcurrentHashMap<>();

        /**
         * Context
         */
        private final Context context;

        /**
         * Network-level configuration
         */
        private final NetworkConfiguration networkConfig;

        /**
         * These rules are used to check each request using $network $domain etc modifiers
         */
        private final ConnectionFilter connectionFilter;

        /**
         * Block STUN/TURN connections of browsers
         */
        private final boolean blockStunForBrowsers;

        /**
         * Guess the connection's package name first (Android 10 workaround)
         */
        private final boolean android10Workaround;

        /**
         * Keeps the application context rather than the given one, so the listener holds no
         * reference to a shorter-lived context. The other arguments are stored as given and never
         * change afterwards.
         */
        StackListener(Context context, ConnectionFilter connectionFilter, NetworkConfiguration networkConfig, boolean blockStunForBrowsers, boolean android10Workaround) {
            this.context = context.getApplicationContext();
            this.networkConfig = networkConfig;
            this.connectionFilter = connectionFilter;
            this.blockStunForBrowsers = blockStunForBrowsers;
            this.android10Workaround = android10Workaround;
        }

        /**
         * Retrieves the ConnectionInfo object for this connection.
         *
         * @param connectionInfo Internal TCP/IP connection information.
         * @return Gathered connection information.
         */
        private ConnectionInfo getConnectionInfo(TcpIpConnectionInfo connectionInfo) {
            final InetSocketAddress srcAddress = connectionInfo.getLocalAddress();
            final InetSocketAddress dstAddress = connectionInfo.getRemoteAddress();

            // A remote port of 53 marks DNS. Such connections skip the resolver and are attributed
            // to the DNS pseudo-package with uid 0, which decideConnection treats as filtered even
            // when its app settings would bypass it.
            if (dstAddress.getPort() == 53) {
                return new ConnectionInfo(srcAddress, dstAddress, 0, FilteringPackageUtils.DNS_PACKAGE);
            }

            final Protocol protocol = connectionInfo.getProtocol();

            // Asks the resolver which app owns the socket. When it cannot tell, the connection is
            // charged to the system entry from FilteredUids, so callers always get a non-null
            // result.
            ConnectionInfo result = ConnectionPackageResolver.getInstance().resolve(context, srcAddress, dstAddress, protocol);
            if (result == null) {
                logger.debug("Cannot detect the connection info, using System instead");
                result = FilteredUids.systemConnectionInfo(srcAddress, dstAddress);
            }

            // For UDP connections the resolved info gets the actual addresses of the connection
            if (protocol == Protocol.UDP) {
                result = new ConnectionInfo(srcAddress, dstAddress, result.getUid(), result.getAppName());
            }

            return result;
        }

        /**
         * Check if we should continue with this connection
         * See this method usages for more details
         */
        private ConnectionRequestResult decideConnection(long connectionId, Protocol protocol, InetSocketAddress remoteAddress, ConnectionInfo connectionInfo) {
            // Decides in a fixed order, and the first match wins. A connection the settings
            // disallow is rejected. One from an app that is not filtered is bypassed unless it is
            // DNS. One with no known destination is bypassed. A matching $network rule either
            // rejects or bypasses. A REDIRECT network rule redirects. Anything else is bypassed.
            // For example, a DNS query from an unfiltered app skips the second step and can still
            // be blocked by a $network rule on its server address.
            String appName = ConnectionPackageResolver.getPackageName(connectionInfo);

            // Rules are matched against the remote host's textual address, and the same string is
            // reported in the stats and the connection log.
            String hostAddress = AddressFormatter.toHostAddress(remoteAddress);

            if (!FilteringSettings.getInstance().isConnectionAllowed(connectionInfo)) {
                // This connection should be blocked
                EventBus.getInstance().postConnectionRejected(appName);
                EventBus.getInstance().postConnectionBlocked(connectionInfo, null, protocol);

                logger.debug("{} id={} Rejecting connection", protocol, connectionId);
                return ConnectionRequestResult.REJECT;
            }

            // Connections that are not filtered are bypassed, except for the DNS ones
            if (!FilteringSettings.getInstance().isConnectionFiltered(connectionInfo) && !FilteringPackageUtils.DNS_PACKAGE.equals(appName)) {
                logger.debug("{} id={} Bypassing connection as ad blocking should not be used for this connection", protocol, connectionId);
                return ConnectionRequestResult.BYPASS;
            }

            if (connectionInfo.getDstAddress() == null) {
                logger.debug("{} id={} Bypassing connection as either connection info or dst address is unknown", protocol, connectionId);
                return ConnectionRequestResult.BYPASS;
            }

            final NativeFilterRule connectionRule = connectionFilter.findRule(hostAddress, appName);
            if (connectionRule != null) {
                logger.debug("{} id={} Rule {} was found for the connection", protocol, connectionId, connectionRule);

                // A blocking rule counts one blocked request in the filtering stats, tagged with
                // the rule's filter list id and the current filtering mode. It is also written to
                // the connection log before the connection is rejected.
                if (connectionRule.isBlockingRule()) {
                    EventBus.getInstance().postFilteringStats(appName, FilteringMode.getCurrent(), hostAddress, connectionRule.filterListId, 1, 0);
                    EventBus.getInstance().postConnectionBlocked(connectionInfo, connectionRule, protocol);
                    ConnectionLog.logBlocked(connectionId, protocol, connectionRule, appName, hostAddress);

                    return ConnectionRequestResult.REJECT;
                }

                // The connection has an unblocking $network rule
                // Save it to report it together with the traffic when the connection is closed
                synchronized (rulesByConnection) {
                    // reportConnectionClosed takes this rule out again, so the close event for
                    // this id is posted as a rule event carrying the connection's traffic.
                    rulesByConnection.put(connectionId, connectionRule);
                }
                return ConnectionRequestResult.BYPASS;
            }

            // Check redirect configs
            NetworkRule networkRule = networkConfig.findNetworkRule(remoteAddress, protocol);
            // Only a REDIRECT action changes the result here; any other network rule action, or no
            // rule at all, falls through to BYPASS.
            if (networkRule != null && networkRule.action == NetworkRule.Action.REDIRECT) {
                ConnectionLog.logRedirected(connectionId, protocol, connectionInfo, remoteAddress, networkRule.redirectAddress);
                return ConnectionRequestResult.redirect(networkRule.redirectAddress);
            }

            return ConnectionRequestResult.BYPASS;
        }

        /**
         * Saves the TCP/IP statistics and traffic
         *
         * @param connectionId       Connection id
         * @param bytesSentDelta     Sent bytes delta
         * @param bytesReceivedDelta Received bytes delta
         */
        private void saveTraffic(long connectionId, long bytesSentDelta, long bytesReceivedDelta) {
            // Creates the entry on the first report for an id and overwrites it on each later one,
            // so the map holds only the most recent pair per connection. reportConnectionClosed
            // uses that pair as the figures it posts. Holding the map's monitor keeps this
            // get-then-put from interleaving with the removals in the close handlers.
            synchronized (trafficByConnection) {
                MutablePair<Long, Long> pair = trafficByConnection.get(connectionId);
                if (pair == null) {
                    pair = new MutablePair<>();
                    trafficByConnection.put(connectionId, pair);
                }

                // The stack reports running totals, so the pair is overwritten with the latest ones.
                pair.setLeft(bytesSentDelta);
                pair.setRight(bytesReceivedDelta);
            }
        }

        /**
         * Reports that connection has been closed to the Event Bus
         *
         * @param connectionId Connection Id
         * @param protocol     Just protocol
         */
        private void reportConnectionClosed(long connectionId, Protocol protocol) {
            MutablePair<Long, Long> pair;
            synchronized (trafficByConnection) {
                // The entry is removed so it is reported once. If no traffic was ever saved for
                // the id, the close is reported with zero bytes sent and received.
                pair = trafficByConnection.remove(connectionId);
            }

            if (pair == null) {
                pair = new MutablePair<>(0L, 0L);
            }

            NativeFilterRule rule = null;

            // Remove the connection-rule mapping to save the space
            synchronized (rulesByConnection) {
                rule = rulesByConnection.remove(connectionId);
            }

            // This lookup needs the id to still be registered, which is why both close handlers
            // call this method before unregistering. If the resolver no longer knows the id,
            // nothing is posted, but both maps are still cleared.
            ConnectionInfo connectionInfo = ConnectionPackageResolver.getInstance().getConnectionInfo(connectionId);
            if (connectionInfo != null) {
                long bytesSent = pair.getLeft();
                long bytesReceived = pair.getRight();
                if (rule == null) {
                    EventBus.getInstance().postConnectionClosed(connectionInfo, protocol, bytesSent, bytesReceived);
                } else {
                    EventBus.getInstance().postRuleConnectionClosed(connectionInfo, rule, protocol, bytesSent, bytesReceived);
                }
            }
        }

        /**
         * Retrieves the ConnectionInfo object for this connection.
         *
         * @param connectionInfo Internal TCP/IP connection information.
         * @return Gathered connection information.
         */
        private ConnectionInfo getConnectionInfoAndroid10(TcpIpConnectionInfo connectionInfo) {
            final InetSocketAddress srcAddress = connectionInfo.getLocalAddress();
            final InetSocketAddress dstAddress = connectionInfo.getRemoteAddress();
            final Protocol protocol = connectionInfo.getProtocol();

            // DNS is handled before the cache is consulted, so port 53 traffic is never answered
            // from a guess.
            if (dstAddress.getPort() == 53) {
                return new ConnectionInfo(srcAddress, dstAddress, 0, FilteringPackageUtils.DNS_PACKAGE);
            }

            String probablyPackageName = PackageNameCache.getInstance().guessPackageName(protocol, dstAddress);
            if (probablyPackageName != null) {
                PackageInfo packageInfo = PackageUtils.getPackageInfo(context, probablyPackageName);
                if (packageInfo != null) {
                    logger.debug("Android 10 workaround: guessed the package name {}", probablyPackageName);
                    int uid = packageInfo.applicationInfo.uid;

                    return new ConnectionInfo(srcAddress, dstAddress, uid, probablyPackageName);
                }
            }

            // Falls back to the normal lookup and caches its package name, including the system
            // fallback name when the owner was unknown.
            ConnectionInfo result = getConnectionInfo(connectionInfo);

            // Remember the package name for this protocol and destination
            PackageNameCache.getInstance().put(result.getAppName(), protocol, dstAddress);

            return result;
        }

        /**
         * Reports the traffic statistics of the connection if it needs to.
         *
         * @param clientId              Client id
         * @param bytesSentDelta     Bytes sent delta
         * @param bytesReceivedDelta Bytes received delta
         */
        private static void reportStatistics(long clientId, long bytesSentDelta, long bytesReceivedDelta) {
            // Traffic reaches ConnectionStats only for ids the resolver neither ignores nor has
            // lost, and never for loopback destinations. The figures are credited to the package
            // name taken from the stored connection info. The method uses no listener state, hence
            // static.
            if (ConnectionPackageResolver.getInstance().isIgnored(clientId)) {
                return;
            }

            final ConnectionInfo connectionInfo = ConnectionPackageResolver.getInstance().getConnectionInfo(clientId);
            if (connectionInfo != null && connectionInfo.getDstAddress() != null && connectionInfo.getDstAddress().getAddress().isLoopbackAddress()) {
                // No statistics for loopback connections
                return;
            }

            if (connectionInfo == null) {
                return;
            }

            ConnectionStats.addTraffic(clientId, ConnectionPackageResolver.getPackageName(connectionInfo), bytesSentDelta, bytesReceivedDelta, false);
        }

        /**
         * See {@link NativeTcpIpStackListener#onTcpClosed(long)}
         */
        @Override
        public final void onTcpClosed(long clientId) {
            // Order matters here. Stats are dropped, then the close is reported while the resolver
            // still holds the id, then the id is unregistered and one permit is returned to
            // balance the tryAcquire in onTcpConnectRequest. Any Throwable is logged, so nothing
            // thrown here reaches the stack that invoked the callback.
            try {
                ConnectionPackageResolver resolver = ConnectionPackageResolver.getInstance();
                logger.debug("TCP id={} onTcpClosed: Connection closed", clientId);

                if (!resolver.isIgnored(clientId)) {
                    ConnectionStats.remove(clientId);
                }

                if (resolver.isRegistered(clientId)) {
                    reportConnectionClosed(clientId, Protocol.TCP);
                }

                resolver.unregister(clientId);
                resolver.release(1L);

                // Remove the connection from other internal maps
                synchronized (trafficByConnection) {
                    // Clears any traffic entry again, because reportConnectionClosed runs only for
                    // registered ids. This covers connections that were never registered.
                    trafficByConnection.remove(clientId);
                }
            } catch (Throwable t) {
                logger.error("TCP id={} Unexpected exception in the onTcpClosed handler\n", clientId, t);
            }
        }

        /**
         * See {@link NativeTcpIpStackListener#onTcpConnectRequest(long, TcpIpConnectionInfo)}
         */
        @Override
        public final ConnectionRequestResult onTcpConnectRequest(long clientId, TcpIpConnectionInfo connectionInfo) {
            // Resolves the owning app, through the cache first when the workaround flag is set. It
            // then decides the connection, registers the decision with the resolver and takes one
            // permit. When no permit is available the connection is rejected, even if the decision
            // was to bypass or redirect. Only bypassed connections are added to ConnectionStats
            // here. A failure anywhere lets the connection through as a bypass.
            try {
                InetSocketAddress remoteAddress = connectionInfo.getRemoteAddress();

                ConnectionInfo foundInfo;
                if (android10Workaround) {
                    foundInfo = getConnectionInfoAndroid10(connectionInfo);
                } else {
                    foundInfo = getConnectionInfo(connectionInfo);
                }

                logger.debug("TCP id={} onTcpConnectRequest: {}", clientId, foundInfo);

                ConnectionRequestResult result = decideConnection(clientId, Protocol.TCP, remoteAddress, foundInfo);

                // This check comes after decideConnection but before register, so connections of
                // these apps are neither registered nor counted against the permits. A rejected
                // connection stays rejected.
                if (result.getResultType() != ConnectionRequestResultType.REJECT
                        && networkConfig.outboundProxy != null && NetworkQuirks.shouldBypassProxy(foundInfo.getAppName())) {
                    // Some apps' connections bypass the outbound proxy
                    return ConnectionRequestResult.bypass(true);
                }

                ConnectionPackageResolver resolver = ConnectionPackageResolver.getInstance();
                // Registration comes before the permit check, so a connection refused for lack of
                // a permit is still registered with the resolver.
                resolver.register(clientId, foundInfo, result);

                if (resolver.tryAcquire(1L)) {
                    if (result.getResultType() == ConnectionRequestResultType.BYPASS) {
                        ConnectionStats.add(clientId, foundInfo, FilteringMode.getCurrent());
                    }
                    return result;
                } else {
                    return ConnectionRequestResult.REJECT;
                }
            } catch (Throwable t) {
                logger.error("TCP id={} Unexpected exception in the onTcpConnectRequest handler\n", clientId, t);
                return ConnectionRequestResult.BYPASS;
            }
        }

        /**
         * See {@link NativeTcpIpStackListener#onTcpStatistics(long, long, long)}
         */
        @Override
        public final void onTcpStatistics(long clientId, long bytesSentDelta, long bytesReceivedDelta) {
            try {
                logger.debug("TCP id={} Connection statistic: sent={}, received={}", clientId, bytesSentDelta, bytesReceivedDelta);

                // Reports where both deltas are zero are dropped before the stats or the traffic
                // map are touched; the UDP handler has no such check.
                if (bytesReceivedDelta == 0 && bytesSentDelta == 0) {
                    // Nothing to report
                    return;
                }

                // ConnectionStats receives the values first, then they are stored as the latest
                // pair for the close report.
                reportStatistics(clientId, bytesSentDelta, bytesReceivedDelta);
                saveTraffic(clientId, bytesSentDelta, bytesReceivedDelta);
            } catch (Throwable t) {
                logger.error("TCP id={} Unexpected exception in the onTcpStatistics handler\n", clientId, t);
            }
        }

        /**
         * See {@link NativeTcpIpStackListener#onUdpClosed(long)}
         */
        @Override
        public final void onUdpClosed(long clientId) {
            // Follows the same sequence as onTcpClosed, reporting the close as UDP. Unlike the TCP
            // handler it catches Exception rather than Throwable, so an Error is not caught here.
            try {
                ConnectionPackageResolver resolver = ConnectionPackageResolver.getInstance();

                logger.debug("UDP id={} onUdpClosed: Connection closed", clientId);

                if (!resolver.isIgnored(clientId)) {
                    ConnectionStats.remove(clientId);
                }

                if (resolver.isRegistered(clientId)) {
                    reportConnectionClosed(clientId, Protocol.UDP);
                }

                resolver.unregister(clientId);
                resolver.release(1L);

                // Remove from statistics mapping
                synchronized (trafficByConnection) {
                    trafficByConnection.remove(clientId);
                }
            } catch (Exception ex) {
                logger.error("UDP id={} Unexpected exception in the onUdpClosed handler\n", clientId, ex);
            }
        }

        /**
         * See {@link NativeTcpIpStackListener#onUdpConnectRequest(long, TcpIpConnectionInfo)}
         */
        @Override
        public final ConnectionRequestResult onUdpConnectRequest(long clientId, TcpIpConnectionInfo connectionInfo) {
            // Besides the shared path through decideConnection, UDP has two early exits that skip
            // registration and permits: QUIC that is not allowed, and STUN/TURN. Every connection
            // that reaches registration is added to ConnectionStats whatever the decision, unlike
            // TCP, where only bypassed ones are.
            try {
                InetSocketAddress remoteAddress = connectionInfo.getRemoteAddress();

                ConnectionInfo foundInfo;
                if (android10Workaround) {
                    foundInfo = getConnectionInfoAndroid10(connectionInfo);
                } else {
                    foundInfo = getConnectionInfo(connectionInfo);
                }

                logger.debug("UDP id={} onUdpConnectRequest: {}", clientId, foundInfo);

                String appName = ConnectionInfo.getAppName(foundInfo);
                Protocol protocol = connectionInfo.getProtocol();

                // Plain UDP to port 443 is most likely QUIC
                final boolean isQuic = protocol == Protocol.UDP
                        && connectionInfo.getRemoteAddress().getPort() == 443;

                if (isQuic) {
                    logger.debug("UDP id={} UDP connection is most likely performed by QUIC protocol", clientId);
                }

                // Block connection result
                ConnectionRequestResult result = null;

                // Worked cases: GQUIC, or plain UDP to port 443, from an app not in quicExclusions
                // is rejected at once. The same traffic from an excluded app gets BYPASS and skips
                // decideConnection. IQUIC from a non-excluded app leaves result null and is
                // decided like any other UDP connection.
                if (protocol == Protocol.GQUIC || protocol == Protocol.IQUIC || isQuic) {
                    // QUIC is rejected unless the app is excluded; IQUIC goes on to the usual checks
                    if (networkConfig.quicExclusions.apps.containsKey(appName)) {
                        logger.debug("UDP id={} Bypassing QUIC connection for app {} from exclusions list", clientId, appName);
                        result = ConnectionRequestResult.BYPASS;
                    } else if (protocol != Protocol.IQUIC) {
                        EventBus.getInstance().postConnectionBlocked(foundInfo, null, protocol);
                        logger.debug("UDP id={} Rejecting GQUIC connection", clientId);
                        return ConnectionRequestResult.REJECT;
                    }
                }

                // STUN/TURN is rejected for browsers when blockStunForBrowsers is set and bypassed
                // otherwise. Neither the settings nor the $network rules are consulted, and the
                // connection is not registered.
                if (protocol == Protocol.STUN_TURN) {
                    if (blockStunForBrowsers && FilteringPackageUtils.isBrowser(appName)) {
                        EventBus.getInstance().postConnectionBlocked(foundInfo, null, protocol);

                        logger.debug("UDP id={} Blocking STUN/TURN connection", clientId);
                        return ConnectionRequestResult.REJECT;
                    }

                    logger.debug("UDP id={} Bypassing STUN/TURN connection for non-browser application", clientId);
                    return ConnectionRequestResult.BYPASS;
                }

                if (result == null) {
                    // Protocol.UDP is passed instead of the detected protocol, so logs and blocked
                    // events from decideConnection label IQUIC traffic as UDP.
                    result = decideConnection(clientId, Protocol.UDP, remoteAddress, foundInfo);
                }

                ConnectionPackageResolver resolver = ConnectionPackageResolver.getInstance();
                resolver.register(clientId, foundInfo, result);

                ConnectionStats.add(clientId, foundInfo, FilteringMode.getCurrent());

                // A refused permit rejects the connection after it has already been registered and
                // counted in ConnectionStats.
                if (resolver.tryAcquire(1L)) {
                    return result;
                } else {
                    return ConnectionRequestResult.REJECT;
                }
            } catch (Exception e) {
                logger.error("UDP id={} Unexpected exception in the onUdpConnectRequest handler\n", clientId, e);
                return ConnectionRequestResult.BYPASS;
            }
        }

        /**
         * See {@link NativeTcpIpStackListener#onUdpStatistics(long, long, long)}
         */
        @Override
        public final void onUdpStatistics(long clientId, long bytesSentDelta, long bytesReceivedDelta) {
            try {
                logger.debug("UDP id={} Connection statistic: sent={} received={}", clientId, bytesSentDelta, bytesReceivedDelta);

                // Unlike the TCP handler, zero-byte reports are not filtered out before they reach
                // ConnectionStats and the traffic map.
                reportStatistics(clientId, bytesSentDelta, bytesReceivedDelta);
                saveTraffic(clientId, bytesSentDelta, bytesReceivedDelta);
            } catch (Exception ex) {
                logger.error("UDP id={} Unexpected exception in the onUdpStatistics handler\n", clientId, ex);
            }
        }
    }

    /**
     * Lock for starting and stopping the service, also used to wait between the protect attempts
     */
    private static final Object lock = new Object();

    /**
     * Static instance of the VPN service - used for protecting sockets
     */
    private static LocalVpnService instance;

    /**
     * Static instance of the TCP/IP stack - used for retrieving connection by socket address
     * We should be very careful using this object. There is no guaranties that it exists.
     */
    private static NativeTcpIpStack tcpIpStack;

    /**
     * Executor for the VPN service status commands
     */
    private static final ExecutorService statusExecutor = ThreadManager.newScheduledExecutor("vpn-status");

    /**
     * Whether the VPN service is started.
     */
    private boolean started;

    /**
     * Flags taken from the VPN configuration and passed to the stack listener.
     */
    private boolean blockStunForBrowsers;
    /**
     * Copied from the VpnConfiguration in onStartCommand before the start task is queued, then
     * read by startVpnInternal on the status executor when it builds the StackListener.
     */
    private boolean android10Workaround;

    /**
     * Thread that does the work
     */
    private Thread serviceThread;

    /**
     * Filter of the $network rules.
     */
    private ConnectionFilter connectionFilter;

    /**
     * Executor that is used for the TCP/IP stack thread and its inner workers.
     */
    private ExecutorService tcpIpExecutor;

    /**
     * Creates a ParcelFileDescriptor for building TUN interface
     */
    private ParcelFileDescriptor establishTunInterface(VpnConfiguration vpnConfiguration, NetworkConfiguration networkConfiguration) throws IOException {
        // Configures the builder in a fixed order: session and MTU, the IPv4 address and routes,
        // optional IPv6, excluded apps, the configure intent, a preparedness check, the optional
        // DNS route, and finally establish. Any failure to obtain a descriptor ends in an
        // IOException, so the caller never receives null.
        logger.info("Start building the TUN network interface");

        Builder builder = new Builder();
        builder.setSession(vpnConfiguration.sessionName);
        builder.setMtu(vpnConfiguration.mtu);

        if (CompatibilityChecks.supportsUnderlyingNetworks()) {
            // A null list of underlying networks lets Android track the system default network for
            // this VPN.
            builder.setUnderlyingNetworks(null);
        }

        if (CompatibilityChecks.supportsMeteredFlag()) {
            // Reports the VPN as unmetered on platform versions that support the flag.
            builder.setMetered(false);
        }

        // IPv4 address of the TUN interface
        builder.addAddress(vpnConfiguration.ipv4Address, 32);

        if (vpnConfiguration.bypassIpv4) {
            // Only a single-host route is added, so the IPv4 traffic does not go through the VPN
            logger.info("Adding special route for bypassing IPv4 traffic");
            builder.addRoute("0.0.0.0", 32);
        } else {
            if (vpnConfiguration.useDefaultIpv4Route) {
                logger.info("VPN is configured to use the default IPv4 route");
                addDefaultIpv4Route(builder);
            } else {
                // The Wi-Fi DHCP gateway, when known, is later added as a /32 route unless an
                // included range already covers it. With no Wi-Fi manager or DHCP info the gateway
                // is null and no such route is added.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
                String gateway = dhcpInfo == null ? null : AddressFormatter.intToAddress(dhcpInfo.gateway);

                if (vpnConfiguration.useComplexIpv4Route) {
                    logger.info("VPN is configured to use the complex IPv4 route (exclude LAN, etc)");
                    addIpv4Routes(builder, gateway, vpnConfiguration);
                } else {
                    // Without the complex-route flag, two network checks from NetworkQuirks switch
                    // to the single default route. Every other network gets the computed route
                    // list, the same as with the flag set.
                    if (NetworkQuirks.isMaximaTelecomNetwork(getApplicationContext())) {
                        logger.info("Using default IPv4 routes in the Maxima Telecom Wi-Fi network");
                        addDefaultIpv4Route(builder);
                    } else if (NetworkQuirks.isDomRuNetwork(getApplicationContext())) {
                        logger.info("Using default IPv4 routes in the dom.ru Wi-Fi network");
                        addDefaultIpv4Route(builder);
                    } else {
                        addIpv4Routes(builder, gateway, vpnConfiguration);
                        logger.info("Network routes added successfully.");
                    }
                }
            }
        }

        // IPv6 is configured only when forced or when the device has global IPv6 connectivity.
        // Inside that, the disabled flag wins over bypass, and bypass wins over forcing. The
        // forced and default branches differ only in what they log.
        if (vpnConfiguration.forceIpv6 || NetworkUtils.hasGlobalIpv6Connectivity(getApplicationContext())) {
            if (vpnConfiguration.ipv6FilteringDisabled) {
                logger.info("IPv6 filtering is disabled by the VPN configuration");
            } else if (vpnConfiguration.bypassIpv6) {
                logger.info("Adding special route for bypassing IPv6 traffic due to the VPN configuration");

                // Bypass mode gives the interface an IPv6 address but routes just the single host
                // 2000::, so IPv6 traffic to any other address stays outside the VPN.
                builder.addAddress(vpnConfiguration.ipv6Address, 128);
                builder.addRoute("2000::", 128);
            } else if (vpnConfiguration.forceIpv6) {
                logger.info("IPv6 filtering is forced by the VPN configuration");
                addIpv6Routes(builder, vpnConfiguration);
            } else {
                logger.info("Adding default IPv6 route");
                addIpv6Routes(builder, vpnConfiguration);
            }
        } else {
            logger.info("IPv6 addresses are not available, do not filter it");
        }

        excludeApps(builder, networkConfiguration.excludedApps);

        // Set an intent to configure the VPN interface: it launches the app
        Intent configureIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Opening the VPN's configure action starts this app's launch intent; the request code and
        // flags are both 0.
        PendingIntent configurePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configureIntent, 0);
        builder.setConfigureIntent(configurePendingIntent);

        // The check runs after the builder is configured and before establish, turning missing
        // user consent into an IOException with its own message.
        if (!isPrepared(getApplicationContext())) {
            throw new IOException("VPN is not prepared");
        }

        // Only with interceptDns does the interface get a DNS server. That same address also gets
        // a /32 route, so queries sent to it enter the TUN even under the IPv4 bypass route set.
        if (networkConfiguration.interceptDns) {
            // DNS requests go to the fake DNS address routed into the VPN
            builder.addDnsServer("198.18.53.53");
            builder.addRoute("198.18.53.53", 32);
        }

        ParcelFileDescriptor fileDescriptor = null;

        // Create a new interface using the builder and save the parameters.
        try {
            fileDescriptor = builder.establish();
        } catch (SecurityException ex) {
            // A SecurityException that mentions INTERACT_ACROSS_USERS, on a platform and device
            // with multiple users, is treated as the restricted-user case and announced with
            // RestrictedUserFallback. Every other error is only logged. Either way fileDescriptor
            // stays null and the check below throws.
            if (!CompatibilityChecks.supportsMultipleUsersCheck() ||
                    !UserManager.supportsMultipleUsers() ||
                    !StringUtils.containsIgnoreCase(ex.getMessage(), "android.permission.INTERACT_ACROSS_USERS")) {
                logger.error("Error while building the TUN interface", ex);
            } else {
                logger.error("Device with restricted user account can't build valid TUN interface", ex);
                Dispatcher.dispatch(new RestrictedUserFallback());
            }
        } catch (Exception ex) {
            logger.error("Error while building the TUN interface", ex);
        }

        if (fileDescriptor == null) {
            throw new IOException("Cannot establish a VPN connection");
        }

        logger.info("TUN interface was successfully established");
        return fileDescriptor;
    }

    /**
     * Returns the IPv6 networks to route: 2000::/3 and 64:ff9b::/96 minus each range parsed from
     * excludedIpv6Routes. For example, excluding 2001:db8::/32 leaves routes covering 2000::/3
     * except that block, plus the whole 64:ff9b::/96.
     */
    private static List<IpNetwork> excludedIpv6Networks(VpnConfiguration vpnConfig) {
        // The global unicast range and the NAT64 range are routed, minus the configured ranges
        IpNetwork internetIpv6Network = new IpNetwork("2000::", 3);
        IpNetwork nat64Network = new IpNetwork("64:ff9b::", 96);

        String disallowedRoutes = vpnConfig.excludedIpv6Routes;

        logger.info("Excluding specified ranges from the VPN interface:\n{}", disallowedRoutes);

        List<IpNetwork> disallowedRanges = parseNetworks(disallowedRoutes);
        return IpNetwork.subtractNetworks(Arrays.asList(internetIpv6Network, nat64Network), disallowedRanges);
    }

    private static List<IpNetwork> excludedIpv4Networks(IpNetwork gatewayNetwork, VpnConfiguration vpnConfig) {
        final IpNetwork allInternetTraffic = new IpNetwork("0.0.0.0", 0);

        // The configured routes are excluded from the VPN
        final String unusableAddresses = vpnConfig.excludedIpv4Routes;
        logger.info("Excluding specified routes from the VPN interface:\n{}", unusableAddresses);
        // parseNetworks builds a fresh list, so appending the extra range below leaves the
        // configuration text untouched.
        List<IpNetwork> excludeLocalRanges = parseNetworks(unusableAddresses);

        // Add class D+E to this range
        excludeLocalRanges.add(new IpNetwork("224.0.0.0/3"));

        List<IpNetwork> targetRoutes = IpNetwork.subtractNetwork(allInternetTraffic, excludeLocalRanges);
        if (gatewayNetwork != null) {
            // Add the gateway address unless one of the routes already contains it
            boolean gatewayDeclared = targetRoutes.stream().anyMatch(n -> n.contains(gatewayNetwork));
            if (!gatewayDeclared) {
                targetRoutes.add(gatewayNetwork);
            }
        }

        return targetRoutes;
    }

    private static List<IpNetwork> parseNetworks(String list) {
        String[] lines = StringUtils.split(list, "\r\n");
        List<IpNetwork> result = new ArrayList<>();

        for (String line : lines) {
            line = StringUtils.trim(line);
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            if (line.startsWith("//")) {
                continue;
            }

            try {
                result.add(new IpNetwork(line));
            } catch (IllegalArgumentException ex) {
                logger.warn("Cannot convert cidr {}\n", line, ex);
            }
        }

        return result;
    }

    /**
     * Routes all the IPv4 traffic through the VPN
     */
    private static void addDefaultIpv4Route(Builder builder) {
        logger.info("Default route {}/{} will be used for the vpn session.", "0.0.0.0", 0);
        builder.addRoute("0.0.0.0", 0);
    }

    /**
     * Closes the descriptor, suppressing the errors
     *
     * @param fileDescriptor Descriptor to close, may be null
     */
    private static void closeDescriptor(ParcelFileDescriptor fileDescriptor) {
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException ex) {
                logger.debug("Suppressing an error while closing a ParcelFileDescriptor\n", ex);
            }
        }
    }

    /**
     * Puts this socket out of the VPN traffic interception
     *
     * @param socket Socket
     */
    public static void protectSocket(Socket socket) {
        protectInternal(socket, null);
    }

    /**
     * Puts this descriptor out of the VPN traffic interception
     *
     * @param fileDescriptor Socket file descriptor
     */
    public static void protectFd(int fileDescriptor) {
        protectInternal(null, fileDescriptor);
    }

    @SneakyThrows
    private static void protectInternal(Socket socket, Integer fileDescriptor) {
        // Reads the instance once, so a concurrent stop cannot clear it between the check and the
        // protect calls. With no running service the call returns without protecting anything.
        LocalVpnService vpnService = instance;
        if (vpnService == null) {
            return;
        }

        // Each failed protect waits up to 250 ms on the shared lock, releasing its monitor while
        // waiting. So 20 failures take about five seconds before the exception is thrown.
        final int MAX_ATTEMPTS = 20;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            if ((socket != null && vpnService.protect(socket))
                    || (fileDescriptor != null && vpnService.protect(fileDescriptor))) {
                return;
            } else {
                try {
                    synchronized (lock) {
                        lock.wait(250);
                    }
                } catch (Exception ex) {
                    logger.warn("Waiting for SYNC_ROOT has been interrupted:\n", ex);
                }
            }
        }

        throw new IOException("Cannot protect socket");
    }

    /**
     * @return True if the local VPN service is running
     */
    public static boolean isRunning() {
        // The instance is set near the end of a successful startVpnInternal and cleared in
        // stopVpnService, so this is false during startup and after any failed start.
        return instance != null;
    }

    /**
     * Getter for TCP connection id
     * @param connectionInfo Connection info
     * @return Connection id or <i>0</i> if connection was not found
     */
    public static long getTcpConnectionId(InetSocketAddress connectionInfo) {
        // Copies the static stack into a local, so the null check and the lookup use the same
        // object even if the service stops in between. 0 stands for both no stack and no matching
        // connection.
        NativeTcpIpStack tcpIpStack = LocalVpnService.tcpIpStack;
        if (tcpIpStack == null) {
            return 0L;
        }

        Long result = tcpIpStack.getTcpConnectionIdBySocketAddress(connectionInfo);
        return result == null ? 0L : result;
    }

    /**
     * Getter for UDP connection id
     * @param connectionInfo Connection info
     * @return Connection id or <i>0</i> if connection was not found
     */
    public static long getUdpConnectionId(InetSocketAddress connectionInfo) {
        // Same pattern as getTcpConnectionId, using the stack's UDP lookup.
        NativeTcpIpStack tcpIpStack = LocalVpnService.tcpIpStack;
        if (tcpIpStack == null) {
            return 0L;
        }

        Long result = tcpIpStack.getUdpConnectionIdBySocketAddress(connectionInfo);
        return result == null ? 0L : result;
    }

    /**
     * @return True if the local VPN is prepared
     */
    public static boolean isPrepared(Context context) {
        // VpnService.prepare returns null once the user has consented to this app's VPN. An
        // exception from it is logged and counts as not prepared.
        try {
            Intent intent = prepare(context);
            return intent == null;
        } catch (Exception ex) {
            logger.warn("Error while preparing the VPN service\n", ex);
            return false;
        }
    }

    /**
     * Create a ConnectionFilter by VPN configuration object
     * @param vpnConfig VPN configuration
     * @return ConnectionFilter object
     */
    private static ConnectionFilter createConnectionFilter(VpnConfiguration vpnConfig) {
        // Each map key is passed to addRule along with every rule string under it, and only rules
        // that addRule accepts are counted. Example: {1: [a, b], 2: [c]} where b is rejected logs
        // 2 rules. A null or empty map yields an empty filter and no log line.
        ConnectionFilter result = ConnectionFilter.create();

        if (vpnConfig.networkRules != null && !vpnConfig.networkRules.isEmpty()) {
            int rulesCount = 0;
            for (Map.Entry<Integer, List<String>> entry : vpnConfig.networkRules.entrySet()) {
                for (String rule : entry.getValue()) {
                    if (result.addRule(rule, entry.getKey())) {
                        rulesCount++;
                    }
                }
            }
            logger.info("Initialized the ConnectionFilter with {} $network rules", rulesCount);
        }

        return result;
    }

    /**
     * Starts the VPN service in a separate thread
     *
     * @param context             Context
     * @param vpnConfiguration    Vpn Configuration
     * @param networkConfiguration Network-level Configuration
     */
    static void startVpn(Context context, VpnConfiguration vpnConfiguration, NetworkConfiguration networkConfiguration) {
        // Checks both configurations before sending, then delivers them as serializable extras
        // with the "Start" action; onStartCommand reads them back under the same keys.
        if (vpnConfiguration == null) {
            throw new IllegalArgumentException("vpnConfiguration is null");
        }
        if (networkConfiguration == null) {
            throw new IllegalArgumentException("networkConfiguration is null");
        }

        Intent intent = new Intent(context, LocalVpnService.class);
        intent.setAction("Start");
        intent.putExtra("VPN_CONFIGURATION", vpnConfiguration);
        intent.putExtra("NET_CONFIGURATION", networkConfiguration);

        context.startService(intent);
    }

    /**
     * Stops the VPN service
     *
     * @param context             Context
     */
    static void stopVpn(Context context) {
        // Stopping also goes through startService. If no instance is running, a new one is
        // created, finds started false and only posts STOPPED.
        Intent intent = new Intent(context, LocalVpnService.class);
        intent.setAction("Stop");
        context.startService(intent);
    }

    /**
     * Gives the interface its IPv6 address as a /128 and adds each network from
     * excludedIpv6Networks as a route.
     */
    private static void addIpv6Routes(Builder builder, VpnConfiguration vpnConfig) {
        // IPv6 address of the TUN interface
        builder.addAddress(vpnConfig.ipv6Address, 128);

        List<IpNetwork> internetIpv6Networks = excludedIpv6Networks(vpnConfig);
        addRoutes(builder, internetIpv6Networks);
    }

    /**
     * Collects packages by name, so a package found by several steps is excluded once. Later steps
     * overwrite its uid, and the configured excludedApps entries are applied last and win. This
     * app is always added, then every installed package that is not filtered, then the packages
     * from getFilteredPackages when the system pseudo-package is not filtered. A uid of -1 marks
     * missing application info and only appears in the log.
     */
    private void excludeApps(Builder builder, ExcludedApps excludedApps) {
        Map<String, Integer> excludedPackages = new HashMap<>();

        Context context = getApplicationContext();

        // Bypass ourselves
        ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(context, context.getPackageName());
        excludedPackages.put(context.getPackageName(), applicationInfo != null ? applicationInfo.uid : -1);

        // Bypass the packages that are not filtered
        for (PackageInfo packageInfo : PackageUtils.getInstalledPackages(context)) {
            if (!FilteringSettings.getInstance().isPackageFiltered(packageInfo.packageName)) {
                applicationInfo = PackageUtils.getApplicationInfo(context, packageInfo.packageName);
                excludedPackages.put(packageInfo.packageName, applicationInfo != null ? applicationInfo.uid : -1);
            }
        }

        // Bypass these packages too unless "com.torlanex.system" is filtered
        if (!FilteringSettings.getInstance().isPackageFiltered(FilteredUids.SYSTEM_PACKAGE)) {
            for (PackageInfo packageInfo : PackageUtils.getFilteredPackages(context)) {
                applicationInfo = PackageUtils.getApplicationInfo(context, packageInfo.packageName);
                excludedPackages.put(packageInfo.packageName, applicationInfo != null ? applicationInfo.uid : -1);
            }
        }

        excludedPackages.putAll(excludedApps.uidsByPackage);

        addDisallowedApplications(builder, excludedPackages);
    }

    private void addIpv4Routes(Builder builder, String gatewayAddress, VpnConfiguration vpnConfiguration) {
        // A null or empty gateway gives no gateway network, so no extra host route is added.
        IpNetwork gatewayNetwork = StringUtils.isEmpty(gatewayAddress) ? null : new IpNetwork(gatewayAddress, 32);

        List<IpNetwork> targetRoutes = excludedIpv4Networks(gatewayNetwork, vpnConfiguration);
        addRoutes(builder, targetRoutes);
    }

    private static void addRoutes(Builder builder, List<IpNetwork> routes) {
        logger.info("Adding {} routes to the VPN", routes.size());

        for (IpNetwork ipNetwork : routes) {
            logger.debug("Adding route {}", ipNetwork);

            // A route the builder rejects is logged and skipped, so one bad network does not stop
            // the rest from being added.
            try {
                builder.addRoute(ipNetwork.formatAddress(), ipNetwork.prefixLength);
            } catch (Exception ex) {
                logger.error("Cannot add route {}/{}", ipNetwork.formatAddress(), ipNetwork.prefixLength);
            }
        }
    }

    private static void addDisallowedApplications(Builder builder, Map<String, Integer> packages) {
        for (Map.Entry<String, Integer> entry : packages.entrySet()) {
            logger.info("Excluding app from VPN: name={} uid={}", entry.getKey(), entry.getValue());

            try {
                // A package that is not installed is logged and skipped; the uid is only used in
                // these log lines.
                builder.addDisallowedApplication(entry.getKey());
            } catch (PackageManager.NameNotFoundException ex) {
                logger.warn("Cannot exclude app with name={} uid={} due to error\n", entry.getKey(), entry.getValue(), ex);
            }
        }
    }

    /**
     * Create VPN with configured local address and excluded addresses, create TCP/IP stack and necessary threads, and run
     * these threads.
     * Each instance must be run only once.
     */
    private void startVpnInternal(VpnConfiguration vpnConfig, NetworkConfiguration networkConfig) {
        // Holds the shared lock for the whole start, so it cannot interleave with stopVpnService.
        // A second start while running only posts STARTED again.
        synchronized (lock) {
            if (started) {
                logger.info("Vpn service is already started");
                EventBus.getInstance().postVpnStatus(VpnServiceStatus.STARTED, null);
                return;
            }

            logger.info("Starting the VPN service");

            ParcelFileDescriptor fileDescriptor = null;
            try {
                if (vpnConfig == null || networkConfig == null) {
                    throw new IOException("VPN service is misconfigured");
                }

                // This Wi-Fi block only logs the current SSID and DHCP addresses; nothing it reads
                // affects the configuration.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo == null) {
                        logger.info("No active WiFi connection");
                    } else {
                        String wifiName = wifiInfo.getSSID();

                        if (dhcpInfo == null) {
                            logger.info("Current Wi-Fi connection: {} (no DHCP info)", wifiName);
                        } else {
                            String gateway = AddressFormatter.intToAddress(dhcpInfo.gateway);
                            String server = AddressFormatter.intToAddress(dhcpInfo.serverAddress);
                            String dns1 = AddressFormatter.intToAddress(dhcpInfo.dns1);
                            String dns2 = AddressFormatter.intToAddress(dhcpInfo.dns2);

                            logger.info("Current Wi-Fi connection: {} gateway={} server={} dns1={} dns2={}", wifiName, gateway, server, dns1, dns2);
                        }
                    }
                }

                // Now we are creating a new VPN interface using VPNService.Builder
                fileDescriptor = establishTunInterface(vpnConfig, networkConfig);

                // The filter is built only after the interface exists, so a failure to establish
                // leaves connectionFilter as it was.
                this.connectionFilter = createConnectionFilter(vpnConfig);

                StackListener stackListener = new StackListener(getApplicationContext(), connectionFilter, networkConfig, blockStunForBrowsers, android10Workaround);
                File tcpDumpFile = vpnConfig.tcpDumpPath == null ? null : new File(vpnConfig.tcpDumpPath);

                // Without an outbound proxy the stack receives null proxy settings, and the
                // StackListener also skips its per-app proxy bypass.
                OutboundProxyConfig proxyConfig = networkConfig.outboundProxy != null ? networkConfig.outboundProxy.getSettings().toProxyServerConfig() : null;

                // A separate executor for the TCP/IP stack
                tcpIpExecutor = ThreadManager.newScheduledExecutor("tcpip-stack");

                // Initialize the TCP/IP stack and connect it with VPN file descriptor
                tcpIpStack = new NativeTcpIpStackImpl(fileDescriptor, vpnConfig.mtu, tcpDumpFile, proxyConfig, stackListener, tcpIpExecutor, this);

                // The instance is published only after the stack exists, so protectSocket and
                // isRunning treat the service as running only once startup succeeded.
                instance = this;

                EventBus.getInstance().postVpnStatus(VpnServiceStatus.STARTED, null);
                logger.info("Finished the VPN service initialization");
            } catch (Exception ex) {
                logger.error("Error while building the VPN service\n", ex);
                EventBus.getInstance().postVpnStatus(VpnServiceStatus.ERROR, ex);
                // On failure started stays false and no thread is created, so a later Start intent
                // can try again.
                return;
            } finally {
                closeDescriptor(fileDescriptor);
            }

            started = true;

            // Then we create a separate thread to run the TCP/IP stack
            serviceThread = new Thread(this::runTcpIpStack);
            serviceThread.setName("VpnService-main");
            serviceThread.setDaemon(true);

            serviceThread.start();

            logger.info("Started the TCP/IP stack thread");
        }
    }

    /**
     * Reached from the Stop action, onRevoke and onDestroy, often more than once for one shutdown.
     * Checking started under the lock makes only the first call tear down; later calls just post
     * STOPPED.
     */
    private void stopVpnService() {
        logger.info("Stopping the VPN service");

        synchronized (lock) {
            // This method can be invoked by the revoke method and as a response for the onDestroy method
            if (!started) {
                logger.info("VPN service has been stopped already");
                EventBus.getInstance().postVpnStatus(VpnServiceStatus.STOPPED, null);
                return;
            }

            started = false;

            // Stop the TCP/IP thread and service threads
            try {
                // Close the TCP/IP stack first, then join the service thread
                IoUtils.closeQuietly(tcpIpStack);

                logger.info("Join service thread");
                Threads.stopThread(serviceThread);

                // The executor is shut down after the service thread stops, so its workers are
                // interrupted only once the stack is closed.
                tcpIpExecutor.shutdownNow();

                logger.info("Service thread is stopped. Cleaning up.");
                IoUtils.closeQuietly(connectionFilter);
                connectionFilter = null;

                // Now, when all the threads are stopped, we can safely reset all our pointers and flags
                serviceThread = null;
                tcpIpExecutor = null;

                tcpIpStack = null;
                // The statics are cleared last, so protect calls and connection-id lookups keep
                // working until the stack and threads are gone, and return early afterwards.
                instance = null;

                EventBus.getInstance().postVpnStatus(VpnServiceStatus.STOPPED, null);
            } catch (Exception ex) {
                logger.error("Error while stopping the VPN service\n", ex);
                EventBus.getInstance().postVpnStatus(VpnServiceStatus.ERROR, ex);
            } finally {
                // stopSelf runs whether cleanup succeeded or threw, but not on the early return
                // when nothing was started.
                stopSelf();
            }
        }

        logger.info("Service has been stopped");
    }

    /**
     * Runs on serviceThread until the stack's run method returns. An IllegalStateException is
     * logged as a failed start; any other exception is rethrown as a RuntimeException and ends the
     * thread.
     */
    private void runTcpIpStack() {
        try {
            tcpIpStack.run();
            logger.info("The TCP/IP stack has finished its work");
        } catch (IllegalStateException ex) {
            logger.warn("The TCP/IP stack failed to start\n", ex);
        } catch (Exception ex) {
            throw new RuntimeException("The TCP/IP stack has finished its work unexpectedly", ex);
        }
    }

    /**
     * Only logs the new configuration and defers to VpnService.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("On configuration changed to {}", newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only logs; the VPN is built later, from onStartCommand.
     */
    @Override
    public void onCreate() {
        logger.info("Creating the VpnService instance");
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed
     */
    @Override
    public void onDestroy() {
        // Stops the VPN first, so the stack and threads are gone before the base class finishes
        // destruction.
        logger.info("The VPN service was destroyed");
        stopVpnService();
        super.onDestroy();
        logger.info("Finished destroying the VPN service");
    }

    @Override
    public void onRebind(Intent intent) {
        // Only logs and defers to VpnService.
        logger.debug("On rebind to {}", intent);
        super.onRebind(intent);
    }

    @Override
    public void onRevoke() {
        // Tears the VPN down before the base class handles the revoke. REVOKED is posted after
        // whatever STOPPED or ERROR status stopVpnService posted.
        logger.info("Revoking the VPN service");
        stopVpnService();
        super.onRevoke();
        EventBus.getInstance().postVpnStatus(VpnServiceStatus.REVOKED, null);
        logger.info("Finished revoking the VPN service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service stops itself. START_NOT_STICKY is
        // returned on every path.
        if (intent == null) {
            logger.warn("Received a null intent, doing nothing");
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        logger.info("Start executing action={} flags={} startId={}", action, flags, startId);

        if ("Start".equals(action)) {
            // A missing VpnConfiguration throws right here. A missing NetworkConfiguration is
            // passed through and reported later as an ERROR status by startVpnInternal.
            VpnConfiguration vpnConfig = (VpnConfiguration) intent.getSerializableExtra("VPN_CONFIGURATION");
            if (vpnConfig == null) {
                throw new IllegalArgumentException("Received empty VpnConfiguration");
            }

            blockStunForBrowsers = vpnConfig.blockStunForBrowsers;
            android10Workaround = vpnConfig.android10Workaround;

            NetworkConfiguration networkConfig = (NetworkConfiguration) intent.getSerializableExtra("NET_CONFIGURATION");

            logger.info("Starting the VPN service asynchronously");
            // Startup is queued on statusExecutor, so onStartCommand returns before the VPN is up
            // and the outcome arrives as an EventBus status.
            statusExecutor.execute(() -> startVpnInternal(vpnConfig, networkConfig));
        } else if ("Stop".equals(action)) {
            stopVpnService();
        } else {
            // Any other action while stopped is treated as an always-on request and wakes the app
            // with a broadcast limited to its own package. While running, such an action is
            // ignored.
            if (!started) {
                logger.info("AlwaysOn was requested, waking up the app");
                Intent newIntent = new Intent();
                newIntent.setPackage(getPackageName());
                newIntent.setAction("com.torlanex.android.filtering.ALWAYS_ON_REQUESTED");
                getApplicationContext().sendBroadcast(newIntent);
            } else {
                logger.info("Unknown action, doing nothing");
            }
        }

        logger.info("Command has been executed");
        return START_NOT_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the trim level and defers to VpnService.
        logger.debug("On trim memory to {}", level);
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only logs and returns the base class result.
        logger.debug("On unbind from {}", intent);
        return super.onUnbind(intent);
    }
}
