/*
 * Drives the VPN service through Robolectric. startVpn and stopVpn each queue a service intent,
 * which the test picks up and delivers through a ServiceController, while an anonymous subscriber
 * on the filtering bus collects status events into a blocking queue. The first test checks the
 * interface that the shadow builder recorded: session, MTU, addresses, routes, DNS and disallowed
 * apps. It then stops the service. The second test withholds VPN consent and expects an error
 * status. The subscriber is registered in setUp and removed in tearDown because the bus is a
 * shared singleton.
 */
package com.torlanex.android.filtering.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.event.bus.Subscribe;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.VpnServiceStatus;
import com.torlanex.android.filtering.events.VpnStatusEvent;
import com.torlanex.commons.net.IpNetwork;
import com.torlanex.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * LocalVpnService started through startVpn builds the TUN interface from its configurations,
 * runs the TCP/IP stack until stopVpn, and reports each status on the filtering bus.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {

    /**
     * A blocking queue lets nextStatus wait for a status that may be posted from a thread other
     * than the test's.
     */
    private final BlockingQueue<VpnStatusEvent> statuses = new LinkedBlockingQueue<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void onStatus(VpnStatusEvent event) {
            statuses.add(event);
        }
    };

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A null prepare result means consent is already granted; the failure test overrides it
        // before starting the service.
        ShadowVpnService.setPrepareResult(null);
        EventBus.getInstance().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(subscriber);
    }

    private VpnServiceStatus nextStatus() throws InterruptedException {
        // Waits at most ten seconds; a null result makes the status assertion fail instead of
        // leaving the test hanging.
        VpnStatusEvent event = statuses.poll(10, TimeUnit.SECONDS);
        return event == null ? null : event.status;
    }

    /**
     * An address counts as routed when any route, parsed as a network, contains it. An excluded
     * range therefore passes only if no route covers it.
     */
    private static boolean routed(List<String> routes, String address) {
        IpNetwork host = new IpNetwork(address);
        return routes.stream().anyMatch(route -> new IpNetwork(route).contains(host));
    }

    @Test
    public void buildsRoutesExclusionsAndDnsThenRunsUntilStopped() throws Exception {
        VpnConfiguration vpnConfig = new VpnConfiguration();
        vpnConfig.useComplexIpv4Route = true;
        vpnConfig.excludedIpv4Routes = "10.0.0.0/8\r\n// LAN\n192.168.0.0/16\nnot-a-network";
        vpnConfig.forceIpv6 = true;
        vpnConfig.excludedIpv6Routes = "2001:db8::/32";
        vpnConfig.networkRules = Collections.singletonMap(1, Arrays.asList("1.2.3.4$network", "not a rule"));
        NetworkConfiguration networkConfig = new NetworkConfiguration();
        networkConfig.interceptDns = true;
        // This app is excluded by its uid; together with the service's own package, it must appear
        // among the disallowed applications.
        networkConfig.excludedApps.uidsByPackage.put("com.example.excluded", 10200);

        LocalVpnService.startVpn(application, vpnConfig, networkConfig);
        Intent start = shadowOf(application).getNextStartedService();
        // The queued intent is delivered by hand as start id 1; the stop intent later reuses this
        // controller with id 2, so it reaches the same service instance.
        ServiceController<LocalVpnService> controller = Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 1);
        assertEquals(VpnServiceStatus.STARTED, nextStatus());
        assertTrue(LocalVpnService.isRunning());

        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals("Torlanex", builder.getSession());
        assertEquals(1500, builder.getMtu());
        assertFalse(builder.isMetered());
        assertEquals(Arrays.asList("172.18.0.1/32", "fdfd:ad:ad::1/128"), builder.getAddresses());
        List<String> routes = builder.getRoutes();
        for (String address : Arrays.asList("8.8.8.8", "1.2.3.4", "172.16.0.1", "198.18.53.53", "2a00:1450::1", "64:ff9b::808:808")) {
            assertTrue(address, routed(routes, address));
        }
        for (String address : Arrays.asList("10.1.2.3", "192.168.1.1", "224.0.0.251", "240.0.0.1", "2001:db8::1", "fe80::1")) {
            assertFalse(address, routed(routes, address));
        }
        assertEquals(Collections.singletonList("198.18.53.53"), builder.getDnsServers());
        assertTrue(builder.getDisallowedApplications().containsAll(Arrays.asList(application.getPackageName(), "com.example.excluded")));

        LocalVpnService.stopVpn(application);
        // stopVpn only queues an intent; the service reports STOPPED only after the intent is
        // delivered through startCommand.
        controller.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
        assertEquals(VpnServiceStatus.STOPPED, nextStatus());
        assertFalse(LocalVpnService.isRunning());
    }

    @Test
    public void failedStartReportsErrorAndLeavesTheVpnDown() throws Exception {
        // Without the user's VPN consent the interface cannot be established.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        LocalVpnService.startVpn(application, new VpnConfiguration(), new NetworkConfiguration());
        // Delivered by hand as in the first test; with consent refused, the service must report
        // ERROR and isRunning must stay false.
        Robolectric.buildService(LocalVpnService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);

        assertEquals(VpnServiceStatus.ERROR, nextStatus());
        assertFalse(LocalVpnService.isRunning());
    }

    @Test
    public void ipv6CheckOfANetworkThatWentAwayDoesNotThrow() {
        // The manager has no link properties for a network that disconnected meanwhile
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // Null link properties on the active network imitate a network that dropped between lookup
        // and query; the test passes if hasGlobalIpv6Connectivity returns without throwing.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), null);
        NetworkUtils.hasGlobalIpv6Connectivity(application);
    }
}
