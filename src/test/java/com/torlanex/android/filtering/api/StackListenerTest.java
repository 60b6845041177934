/*
 * Tests the per-connection callbacks of LocalVpnService.StackListener. Each connect request gets
 * REJECT or BYPASS, decided by the owning app's rules, the $network rules in a ConnectionFilter,
 * and the QUIC and STUN checks. Before each connection is built, its owner is put into
 * PackageNameCache, and installed packages give those names uids. A bus subscriber collects every
 * stats, log and rejection event in posted, so the tests can check their order. ConnectionStats
 * and FilteringSettings are static, so setUp resets them, and tearDown unregisters the subscriber
 * and closes the filter.
 */
package com.torlanex.android.filtering.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.event.bus.Subscribe;
import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.events.ConnectionRejectedEvent;
import com.torlanex.android.filtering.events.ConnectionStats;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringStatsEvent;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.filtering.filter.ConnectionFilter;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.android.filtering.filter.PackageNameCache;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.RequestStatus;
import com.torlanex.corelibs.tcpip.ConnectionRequestResult;
import com.torlanex.corelibs.tcpip.TcpIpConnectionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN's per-connection decisions: $network rules, app rules, QUIC and STUN; each decision
 * posts its filtering log event and is counted in ConnectionStats.
 */
@RunWith(RobolectricTestRunner.class)
public class StackListenerTest {

    /**
     * Every connection uses this source; only the destination, protocol and owner change.
     */
    private static final InetSocketAddress SRC = new InetSocketAddress("172.18.0.1", 40000);

    /**
     * Events of all three types share one list in delivery order, so indexes in the tests are
     * positions, not types.
     */
    private final List<Object> posted = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void onLogEvent(FilteringLogEvent event) {
            posted.add(event);
        }

        @Subscribe
        public void onStats(FilteringStatsEvent event) {
            posted.add(event);
        }

        @Subscribe
        public void onRejected(ConnectionRejectedEvent event) {
            posted.add(event);
        }
    };

    private Context context;
    private ConnectionFilter connectionFilter;
    private NetworkConfiguration networkConfig;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The application's start creates the services, which load the stored app rules
        AppComponents.getInstance(context);
        // Uids start at 10100 and rise by one in list order, so com.example.app gets 10100, the
        // value the QUIC exclusion below reuses.
        int uid = 10100;
        for (String pkg : Arrays.asList("com.example.app", "com.example.plain", "com.example.offline", "com.android.chrome", "org.torproject.android")) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = pkg;
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = pkg;
            packageInfo.applicationInfo.uid = uid++;
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
        }
        AppRules plain = new AppRules("com.example.plain");
        plain.setAdBlocking(false);
        AppRules offline = new AppRules("com.example.offline");
        offline.setWifi(false);
        // Only two apps get non-default rules: one with ad blocking off and one barred from Wi-Fi.
        FilteringSettings.getInstance().setAppRules(Arrays.asList(plain, offline));
        // On Wi-Fi, whatever network an earlier test's network change left in the static settings
        FilteringSettings.getInstance().setWifiConnected(true);
        // The counters are static and kept per package; clearing them makes counts such as
        // connections == 0 depend only on the current test.
        ConnectionStats.clear();

        connectionFilter = ConnectionFilter.create();
        connectionFilter.addRule("1.2.3.4$network", 1);
        connectionFilter.addRule("@@5.6.7.8$network", 2);
        networkConfig = new NetworkConfiguration();
        EventBus.getInstance().register(subscriber);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getInstance().unregister(subscriber);
        // setUp creates a new filter for each test, so each test closes its own.
        connectionFilter.close();
    }

    /**
     * The owner of each connection is taken from the package name cache (the Android 10
     * workaround path).
     */
    private static TcpIpConnectionInfo connection(String pkg, Protocol protocol, String host, int port) {
        InetSocketAddress dst = new InetSocketAddress(host, port);
        // The cache key is package, protocol and destination, the same triple the returned
        // connection info carries, so the listener can find the owner.
        PackageNameCache.getInstance().put(pkg, protocol, dst);
        return new TcpIpConnectionInfo(protocol, SRC, dst);
    }

    private LocalVpnService.StackListener listener(boolean blockStunForBrowsers) {
        // The last constructor argument is true in every test here; only blockStunForBrowsers
        // varies.
        return new LocalVpnService.StackListener(context, connectionFilter, networkConfig, blockStunForBrowsers, true);
    }

    @Test
    public void networkRulesBlockOrAllowAndCountTraffic() {
        LocalVpnService.StackListener listener = listener(false);

        // A $network blocking rule rejects the connection and posts it with the rule.
        assertSame(ConnectionRequestResult.REJECT, listener.onTcpConnectRequest(101, connection("com.example.app", Protocol.TCP, "1.2.3.4", 443)));
        // A block by a rule posts the stats event with the package and list id first, then the
        // BLOCKED log event.
        FilteringStatsEvent stats = (FilteringStatsEvent) posted.get(0);
        assertEquals("com.example.app", stats.packageName);
        assertEquals(1, stats.filterListId);
        FilteringLogEvent blocked = (FilteringLogEvent) posted.get(1);
        assertEquals(RequestStatus.BLOCKED, blocked.getMainRequestStatus());
        assertEquals("1.2.3.4$network", blocked.getAppliedRules()[0].ruleText);
        // A rejected connection is not counted in the app's connections.
        assertEquals(0, ConnectionStats.get("com.example.app").connections);

        // An unblocking rule lets it through; its traffic (running totals) is counted and the
        // closed connection is posted as allowed with the rule and its traffic.
        posted.clear();
        assertSame(ConnectionRequestResult.BYPASS, listener.onTcpConnectRequest(102, connection("com.example.app", Protocol.TCP, "5.6.7.8", 443)));
        // The statistics are running totals, not increments: after 100/200 and then 150/300 the
        // counters read 150 and 300, not 250 and 500.
        listener.onTcpStatistics(102, 100, 200);
        listener.onTcpStatistics(102, 150, 300);
        ConnectionStats.PackageStats counted = ConnectionStats.get("com.example.app");
        assertEquals(1, counted.activeConnections);
        assertEquals(150, counted.bytesSent);
        assertEquals(300, counted.bytesReceived);
        // Statistics updates post nothing; the log event for an allowed connection waits until it
        // closes.
        assertEquals(0, posted.size());

        listener.onTcpClosed(102);
        FilteringLogEvent allowed = (FilteringLogEvent) posted.get(0);
        assertEquals(RequestStatus.ALLOWED, allowed.getMainRequestStatus());
        assertEquals("@@5.6.7.8$network", allowed.getAppliedRules()[0].ruleText);
        assertEquals(150, allowed.getBytesSent());
        assertEquals(300, allowed.getBytesReceived());
        // Closing the connection brings the active count from 1 back to 0.
        assertEquals(0, ConnectionStats.get("com.example.app").activeConnections);
    }

    @Test
    public void appRulesQuicStunAndProxyBypass() {
        LocalVpnService.StackListener listener = listener(true);

        // Ad blocking off for the app: bypassed although a rule would block; logged when closed.
        assertSame(ConnectionRequestResult.BYPASS, listener.onTcpConnectRequest(201, connection("com.example.plain", Protocol.TCP, "1.2.3.4", 443)));
        listener.onTcpClosed(201);
        FilteringLogEvent bypassed = (FilteringLogEvent) posted.get(0);
        assertEquals(RequestStatus.NONE, bypassed.getMainRequestStatus());
        assertNull(bypassed.getAppliedRules());
        assertEquals(1, ConnectionStats.get("com.example.plain").connections);

        // Firewall: the app may not use Wi-Fi.
        posted.clear();
        assertSame(ConnectionRequestResult.REJECT, listener.onTcpConnectRequest(202, connection("com.example.offline", Protocol.TCP, "8.8.4.4", 443)));
        // A firewall rejection posts a ConnectionRejectedEvent for the app before the BLOCKED log
        // event.
        assertEquals("com.example.offline", ((ConnectionRejectedEvent) posted.get(0)).packageName);
        assertEquals(RequestStatus.BLOCKED, ((FilteringLogEvent) posted.get(1)).getMainRequestStatus());

        // QUIC (UDP to 443) is rejected and logged, unless the app is in the QUIC exclusions.
        posted.clear();
        assertSame(ConnectionRequestResult.REJECT, listener.onUdpConnectRequest(203, connection("com.example.app", Protocol.UDP, "9.9.9.9", 443)));
        // The log gives the UDP flow a URL made of scheme, host and port.
        assertEquals("udp://9.9.9.9:443", ((FilteringLogEvent) posted.get(0)).getRequestUrl());
        // The exclusion maps the package to its uid, 10100 from setUp; after it, the same flow is
        // bypassed and counted as active.
        networkConfig.quicExclusions.apps.put("com.example.app", 10100);
        assertSame(ConnectionRequestResult.BYPASS, listener.onUdpConnectRequest(204, connection("com.example.app", Protocol.UDP, "9.9.9.9", 443)));
        assertEquals(1, ConnectionStats.get("com.example.app").activeConnections);

        // STUN/TURN is blocked for browsers only.
        posted.clear();
        // With the flag true, the browser package's STUN_TURN flow is rejected and logged with a
        // stun URL, while the same flow from an ordinary app is bypassed.
        assertSame(ConnectionRequestResult.REJECT, listener.onUdpConnectRequest(205, connection("com.android.chrome", Protocol.STUN_TURN, "9.9.9.9", 3478)));
        assertEquals("stun://9.9.9.9:3478", ((FilteringLogEvent) posted.get(0)).getRequestUrl());
        assertSame(ConnectionRequestResult.BYPASS, listener.onUdpConnectRequest(206, connection("com.example.app", Protocol.STUN_TURN, "9.9.9.9", 3478)));

        // With an outbound proxy, Orbot's own connections go around it, but blocked ones stay
        // blocked.
        networkConfig.outboundProxy = new FilteringConfiguration();
        // This package's allowed connection is marked to skip the proxy, while a destination
        // matched by the block rule is still rejected.
        assertTrue(listener.onTcpConnectRequest(207, connection("org.torproject.android", Protocol.TCP, "8.8.8.8", 443)).isBypassOutboundProxy());
        assertSame(ConnectionRequestResult.REJECT, listener.onTcpConnectRequest(208, connection("org.torproject.android", Protocol.TCP, "1.2.3.4", 443)));
    }
}
