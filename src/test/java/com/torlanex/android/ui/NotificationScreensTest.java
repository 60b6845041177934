/*
 * Checks that notifications open the screens meant for them. Each step posts a notification
 * through NotificationServiceImpl, takes the newest one with latest() (which also cancels them
 * all), and builds the target activity from the intent saved in its PendingIntent. The target is
 * checked against the expected class. Changes made on a screen that are applied in the background
 * are awaited with waitFor. Separate tests cover the private DNS notification shown when
 * protection starts and withdrawn on a later network change, and CustomTabsActivity started with
 * no page.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.android.service.AppConflictService;
import com.torlanex.android.service.NotificationServiceImpl;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.model.enums.ProtectionStatusNotification;
import com.torlanex.android.receivers.NetworkStateReceiver;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The screens only notifications open, each started from its notification's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private Context context;
    private NotificationServiceImpl service;
    private PreferencesService preferences;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppComponents components = AppComponents.getInstance(context);
        service = components.notificationService;
        preferences = components.preferencesService;
        // A shadow of the notification manager lets the tests read posted notifications by id or
        // all at once.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void notificationsOpenTheirScreens() throws Exception {
        // One named outbound proxy is stored so the screen has an entry to list.
        FilteringConfiguration proxy = new FilteringConfiguration();
        proxy.setName("Local SOCKS");
        preferences.setOutboundProxyList(Collections.singletonList(proxy));
        service.showOrbotSettingsConflict();
        OutboundProxyActivity outbound = open(OutboundProxyActivity.class, latest().contentIntent);
        assertEquals("Local SOCKS", ((TextView) outbound.findViewById(R.id.outbound_proxy_list)).getText().toString());
        assertFalse(((SwitchCompat) outbound.findViewById(R.id.outbound_proxy_switch)).isChecked());

        // The method picked is the one protection runs in from then on
        service.showIpv6ConflictNotification();
        // The first action of the IPv6 conflict notification, not its content intent, opens the
        // filtering method screen.
        FilteringMethodActivity method = open(FilteringMethodActivity.class, latest().actions[0].actionIntent);
        RadioGroup methods = method.findViewById(R.id.choices);
        assertEquals(FilteringMode.values().length, methods.getChildCount());
        // Radio ids are the mode ordinal plus one, so the checked id points at VPN.
        assertEquals(FilteringMode.VPN.ordinal() + 1, methods.getCheckedRadioButtonId());
        ((RadioButton) methods.getChildAt(FilteringMode.PROXY_MANUAL.ordinal())).performClick();
        // The chosen mode is applied in the background, so both the current mode and the proxy
        // preference are polled.
        waitFor(() -> FilteringMode.getCurrent() == FilteringMode.PROXY_MANUAL && preferences.isProxyMode());
        // The current mode is static state; it is set back to VPN so later steps and tests do not
        // run in manual proxy mode.
        FilteringMode.setCurrent(FilteringMode.VPN);

        // Day 1 after the install: the promo opens the protection level, stored when picked
        service.showPromoNotification(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        // The promo date is one day back: 24 * 3600 * 1000 = 86,400,000 ms.
        ProtectionLevelActivity level = open(ProtectionLevelActivity.class, latest().contentIntent);
        RadioGroup levels = level.findViewById(R.id.choices);
        ((RadioButton) levels.getChildAt(FilteringQuality.HIGH_SPEED.ordinal())).performClick();
        // The chosen quality is stored in the background, so it is polled.
        waitFor(() -> preferences.getFilteringQuality() == FilteringQuality.HIGH_SPEED);

        // The player's controls send the notification's own broadcasts
        service.showMediaNotification("A video", "A channel", null, 0, true);
        YoutubeActivity youtube = open(YoutubeActivity.class, latest().contentIntent);
        youtube.findViewById(R.id.second_button).performClick();
        // The last broadcast sent is the one from the second button, and pressing it also finishes
        // the screen.
        assertEquals("com.torlanex.youtube.STOP_PLAYBACK", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
        assertTrue(youtube.isFinishing());

        // Samsung Pay: the help page through CustomTabsActivity, the low-level settings as action;
        // the notification is gated by OnboardingState.isCountry(context, "ko")
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ko");
        // The notification is shown only because the SIM country was set just above.
        service.showAppConflictNotification(AppConflictService.AppConflictType.UNSUPPORTED_APPLICATION_SAMSUNG_PAY);
        // Kept in a variable because both its content intent and its first action are opened.
        Notification samsungPay = latest();
        CustomTabsActivity tabs = open(CustomTabsActivity.class, samsungPay.contentIntent);
        // CustomTabsActivity forwards to an ACTION_VIEW page for the help path and then finishes.
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("/kb/samsung-pay.html", page.getData().getPath());
        assertTrue(tabs.isFinishing());
        DangerousSettingsActivity dangerous = open(DangerousSettingsActivity.class, samsungPay.actions[0].actionIntent);
        assertTrue(((ViewGroup) dangerous.findViewById(R.id.list)).getChildCount() > 0);

        // The assistant from the running protection's notification
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("assistant_enabled", true).commit();
        // The protection notification is built and returned rather than posted, so its second
        // action is opened directly; the assistant preference is set first.
        Notification running = service.getProtectionNotification(ProtectionStatusNotification.PROTECTION_STARTED, null);
        AssistantActivity assistant = open(AssistantActivity.class, running.actions[1].actionIntent);
        assertEquals(context.getString(R.string.resume_protection_button_text),
                ((TextView) assistant.findViewById(R.id.first_button)).getText().toString());
        assistant.findViewById(R.id.second_button).performClick();
        // The assistant's second button leads back to the launcher.
        assertEquals(MainActivity.class.getName(), shadowOf(assistant).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privateDnsNotificationOpensTheDnsScreen() {
        // Strict private DNS on the active network when protection starts
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Strict private DNS with a server name is placed on the active network before protection
        // starts, which is when it is checked.
        LinkProperties properties = new LinkProperties();
        properties.setUsePrivateDns(true);
        properties.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        ShadowVpnService.setPrepareResult(null);
        AppComponents.getInstance(context).protectionService.start();

        // The notification is looked up by id 129, and its text carries the server name.
        Notification privateDns = notifications.getNotification(129);
        assertEquals(context.getString(R.string.private_dns_strict_notification_message, "dns.example"),
                String.valueOf(privateDns.extras.getCharSequence(Notification.EXTRA_TEXT)));
        DnsActivity dns = open(DnsActivity.class, privateDns.contentIntent);
        // The DNS screen opened from the notification lists 6 providers.
        assertEquals(6, ((RecyclerView) dns.findViewById(R.id.providers_list)).getAdapter().getItemCount());

        // A network without it while protection runs takes the notification away
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), new LinkProperties());
        // The connectivity broadcast is delivered straight to a receiver; with empty link
        // properties it cancels notification 129.
        new NetworkStateReceiver(true).onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(notifications.getNotification(129));
    }

    @Test
    public void customTabsWithoutPageOnlyCloses() {
        // Started with no intent data, the screen finishes without starting any page.
        CustomTabsActivity tabs = Robolectric.buildActivity(CustomTabsActivity.class).setup().get();
        assertTrue(tabs.isFinishing());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    /**
     * Picks the notification with the largest when. Because of >=, a tie goes to the last one in
     * iteration order. It then cancels all notifications so the next call cannot return a stale
     * one, and fails the test if none was posted.
     */
    private Notification latest() {
        Notification last = null;
        long when = Long.MIN_VALUE;
        for (Notification n : notifications.getAllNotifications()) {
            if (n.when >= when) {
                when = n.when;
                last = n;
            }
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertNotNull(last);
        return last;
    }

    /**
     * Reads the intent saved inside the PendingIntent, checks it targets the expected screen, and
     * returns the activity after create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Polls up to 100 times 50 ms, about 5 s, without idling the main looper, then asserts; a
     * condition still false at the end fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
