package com.torlanex.android.orbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.proxy.ProxySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Orbot as the outbound proxy: reported when missing, and the proxy turned off when Orbot's
 * SOCKS port differs from the configured one.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbotStarterTest {

    @Test
    public void missingOrbotAndProxyMismatchAreReported() {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        ProxySettings settings = new ProxySettings();
        settings.setProxyHost("127.0.0.1");
        settings.setProxyPort(9050);
        FilteringConfiguration orbot = new FilteringConfiguration();
        orbot.setOrbotIntegration(true);
        orbot.setSettings(settings);

        OrbotStarter.start(application, orbot);
        // The package is not installed yet, so the first start can only report it with a
        // notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        PackageInfo orbotPackage = new PackageInfo();
        orbotPackage.packageName = "org.torproject.android";
        // Installing an empty PackageInfo with only the package name makes the package visible to
        // the package manager.
        shadowOf(application.getPackageManager()).installPackage(orbotPackage);
        // The proxy is switched on first so that the port mismatch later has a setting to turn
        // off.
        AppComponents.getInstance(application).preferencesService.setOutboundProxyEnabled(true);
        OrbotStarter.start(application, orbot);
        // The first recorded broadcast must be the START request.
        assertEquals("org.torproject.android.intent.action.START", shadowOf(application).getBroadcastIntents().get(0).getAction());

        // The reported port is 9150 while the configured one is 9050, which is the mismatch under
        // test.
        application.sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", "STARTING")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST", "127.0.0.1")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 9150));
        // Receivers get sendBroadcast intents through the main looper, so the looper is idled
        // before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppComponents.getInstance(application).preferencesService.isOutboundProxyEnabled());
        // The mismatch adds a second notification to the one from the missing-package case.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // An intent with the proxy but no status is ignored
        new OrbotStatusReceiver().onReceive(application, new Intent().putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST", "127.0.0.1"));
    }
}
