/*
 * Drives the protection service through its own calls, the notification's action receiver and the
 * network-state receiver, then checks what each leaves behind: the LocalVpnService start intent,
 * the VPN device's session and routes, the stored status and pause reason, and the notifications
 * posted. setUp makes VpnService.prepare report permission as granted, so start() goes straight to
 * the VPN. It also subscribes a listener that appends every ProtectionStatusChangedEvent to
 * posted, so a test can check the order of statuses. Each test begins with start(), because the
 * receivers and the proxy controller act on protection that is running.
 */
package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.event.bus.Subscribe;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.ProtectionStatusListener;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.filtering.events.ConnectionRejectedEvent;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.receivers.NetworkStateReceiver;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.ui.MainActivity;
import com.torlanex.commons.net.IpNetwork;
import com.torlanex.stubs.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Protection started, paused and stopped through ProtectionService and the notification's
 * actions: the VPN runs with the configuration, the state is stored, posted and notified.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionServiceImplTest {

    private Application application;
    private AppComponents components;
    /**
     * Filled in posting order by the subscriber of setUp; the start/stop test compares it with the
     * whole expected sequence, so an extra or repeated status event makes it fail.
     */
    private final List<ProtectionService.ProtectionStatus> posted = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A null prepare result means permission is already held;
        // permissionNotificationTapOpensTheLauncher sets an intent here instead to make permission
        // missing.
        ShadowVpnService.setPrepareResult(null);
        components = AppComponents.getInstance(application);
        // A new subscriber is registered for each test instance and appends only to that
        // instance's list, so statuses from earlier tests do not reach it.
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void onStatus(ProtectionStatusListener.ProtectionStatusChangedEvent event) {
                posted.add(event.status);
            }
        });
    }

    /**
     * Takes the oldest service start Robolectric recorded and asserts it targets LocalVpnService;
     * when nothing was started the intent is null and getComponent throws, so each call must
     * follow a start() or stop().
     */
    private Intent nextVpnIntent() {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Looks only at the status notification id, so the proxy notifications, which use other ids,
     * do not count here.
     */
    private boolean statusNotificationShown() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(ProtectionServiceImpl.STATUS_NOTIFICATION_ID) != null;
    }

    @Test
    public void startRunsTheVpnAndStopEndsIt() throws Exception {
        // One blocking rule and one network rule are stored before start(), so the VPN is built
        // with user rules present.
        components.preferencesService.setUserRulesString("||ads.example^\n1.2.3.4$network");
        components.protectionService.start();

        // start() only records a service intent; Robolectric does not run the service, so the test
        // builds it from that intent and delivers onStartCommand with start id 1 itself.
        ServiceController<LocalVpnService> vpn = Robolectric.buildService(LocalVpnService.class, nextVpnIntent()).create().startCommand(0, 1);
        // The VPN comes up off this thread; the loop polls up to 200 times at 50 ms, about 10
        // seconds, before the assertion.
        for (int i = 0; i < 200 && !LocalVpnService.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertTrue(LocalVpnService.isRunning());
        ShadowVpnServiceBuilder vpnDevice = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals("Torlanex", vpnDevice.getSession());
        // The local networks of the low-level settings stay out of the VPN
        IpNetwork lan = new IpNetwork("192.168.1.1/32");
        assertTrue(vpnDevice.getRoutes().stream().anyMatch(route -> new IpNetwork(route).contains(new IpNetwork("8.8.8.8/32"))));
        assertFalse(vpnDevice.getRoutes().stream().anyMatch(route -> new IpNetwork(route).contains(lan)));
        assertEquals(ProtectionService.ProtectionStatus.STARTED, components.preferencesService.getProtectionStatus());
        assertTrue(statusNotificationShown());

        components.protectionService.stop();
        // stop() also only records an intent; it goes to the same service controller with start id
        // 2, so the service handles the stop before the status is read.
        vpn.withIntent(nextVpnIntent()).startCommand(0, 2);
        assertEquals(ProtectionService.ProtectionStatus.STOPPED, components.protectionService.getProtectionStatus());
        assertFalse(statusNotificationShown());
        // Exactly STARTED then STOPPED; a PAUSED event or a second STARTED would break the
        // equality.
        assertEquals(List.of(ProtectionService.ProtectionStatus.STARTED, ProtectionService.ProtectionStatus.STOPPED), posted);
    }

    @Test
    public void notificationActionsAndNetworkLossPauseAndResume() {
        components.protectionService.start();
        // Takes the queued VPN start intent off the queue; the service itself is not run in this
        // test.
        nextVpnIntent();

        // The receiver is called directly with the same action string the notification's pause
        // action carries; the pause is stored with reason BUTTON, and the status notification
        // stays posted while paused.
        new ProtectionActionsReceiver().onReceive(application, new Intent("com.torlanex.android.PAUSE_PROTECTION"));
        assertEquals(ProtectionService.ProtectionStatus.PAUSED, components.protectionService.getProtectionStatus());
        assertEquals(ProtectionService.PauseReason.BUTTON, components.preferencesService.getLastPauseReason());
        assertTrue(statusNotificationShown());

        new ProtectionActionsReceiver().onReceive(application, new Intent("com.torlanex.android.START_PROTECTION"));
        assertEquals(ProtectionService.ProtectionStatus.STARTED, components.protectionService.getProtectionStatus());

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means no connection: the broadcast pauses with reason NETWORK, and
        // after the earlier network is put back, the same broadcast resumes protection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new NetworkStateReceiver(true).onReceive(application, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ProtectionService.PauseReason.NETWORK, components.preferencesService.getLastPauseReason());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        new NetworkStateReceiver(true).onReceive(application, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ProtectionService.ProtectionStatus.STARTED, components.protectionService.getProtectionStatus());

        // A pause by the user is not resumed by a network change
        new ProtectionActionsReceiver().onReceive(application, new Intent("com.torlanex.android.PAUSE_PROTECTION"));
        // A connection is present, yet the status stays PAUSED, because the stored pause reason is
        // now BUTTON, not NETWORK.
        new NetworkStateReceiver(true).onReceive(application, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ProtectionService.ProtectionStatus.PAUSED, components.protectionService.getProtectionStatus());
    }

    @Test
    public void rejectedConnectionNotifiesWhenTheAppsSwitchIsOn() throws Exception {
        // "Notify about blocked connections" switched off for one app, as its screen saves it
        AppRules quiet = new AppRules("com.example.quiet");
        quiet.setShowFirewallNotifications(false);
        components.ruleService.saveRules(quiet);
        // The protection services of earlier tests' applications are still subscribed to the
        // static filtering bus: only this application's is left to take the rejections.
        com.torlanex.android.filtering.events.EventBus filteringBus = com.torlanex.android.filtering.events.EventBus.getInstance();
        // The private bus field of the filtering bus and the subscriptionsByType map of the
        // underlying com.event.bus.EventBus are opened. Removing the ConnectionRejectedEvent key
        // drops every subscriber of that type, and the register call makes this protection service
        // the only one.
        Field bus = filteringBus.getClass().getDeclaredField("bus");
        Field byType = com.event.bus.EventBus.class.getDeclaredField("subscriptionsByType");
        bus.setAccessible(true);
        byType.setAccessible(true);
        ((Map<?, ?>) byType.get(bus.get(filteringBus))).remove(ConnectionRejectedEvent.class);
        filteringBus.register(components.protectionService);

        // What the VPN posts when an app's rules reject its connection
        filteringBus.postConnectionRejected("com.example.quiet");
        filteringBus.postConnectionRejected("com.example.offline");
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.example.offline was blocked", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The first action of the blocked-connection notification is the pause button, titled from
        // firewallNotificationPauseText.
        assertEquals(application.getString(R.string.firewallNotificationPauseText), shown.actions[0].title.toString());
    }

    @Test
    public void outboundProxyNotificationFollowsProtection() {
        // The proxy configuration carries only a name. With the proxy list set and enabled,
        // start() posts notification 126, whose title contains that name.
        FilteringConfiguration proxy = new FilteringConfiguration();
        proxy.setName("Local SOCKS");
        components.preferencesService.setOutboundProxyList(Collections.singletonList(proxy));
        components.preferencesService.setOutboundProxyEnabled(true);
        components.protectionService.start();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification connected = shadowOf(manager).getNotification(126);
        assertEquals("Connected to Local SOCKS", String.valueOf(connected.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // Turned off while protection runs: the disconnected one instead
        components.proxyController.setEnabled(false);
        assertNull(shadowOf(manager).getNotification(126));
        Notification disconnected = shadowOf(manager).getNotification(127);
        assertEquals("Disconnected from Local SOCKS", String.valueOf(disconnected.extras.getCharSequence(Notification.EXTRA_TITLE)));

        components.protectionService.stop();
        assertNull(shadowOf(manager).getNotification(127));
    }

    @Test
    public void permissionNotificationTapOpensTheLauncher() {
        // A non-null prepare result means VPN permission is missing, so start() posts the status
        // notification rather than starting the VPN; its tap intent is handed to the receiver
        // directly, as the system would send it on a tap.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        components.protectionService.start();
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent tap = shadowOf(manager).getNotification(ProtectionServiceImpl.STATUS_NOTIFICATION_ID).contentIntent;
        new ProtectionActionsReceiver().onReceive(application, shadowOf(tap).getSavedIntent());

        Intent launcher = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The activity is started from a receiver's context, not an activity, which Android allows
        // only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
