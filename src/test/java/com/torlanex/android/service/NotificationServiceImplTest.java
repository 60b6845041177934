/*
 * Tests NotificationServiceImpl through the instance AppComponents builds, reading results from
 * Robolectric's notification manager and toast shadows. The protection test takes one instance
 * through running, preparing and paused states, then a new instance under the NONE icon type. The
 * firewall notification is tested together with ProtectionActionsReceiver, which handles its pause
 * action. Licence notifications depend on days left, on trial or premium, and on two stored
 * preferences, the last-shown time and a disabled flag, which showLicence resets before each call.
 * Toasts are checked from the main thread and from a worker thread.
 */
package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.NotificationIconType;
import com.torlanex.android.model.enums.ProtectionStatusNotification;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/**
 * The notifications and toasts of NotificationServiceImpl, through the instance the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceImplTest {

    /**
     * Milliseconds in a day, kept as a long so that days * DAY is computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application context;
    private NotificationServiceImpl service;
    private PreferencesService preferences;
    /**
     * Shadow of the system notification manager, used to read posted notifications by id and to
     * count them.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppComponents components = AppComponents.getInstance(context);
        service = components.notificationService;
        preferences = components.preferencesService;
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void protectionStatusNotification() {
        TrafficStats stats = new TrafficStats();
        // traffic is set, but the text is expected to read "3 blocked", matching 2 banners plus 1
        // tracker.
        stats.traffic = 4096;
        stats.bannerCount = 2;
        stats.trackerCount = 1;
        Notification running = service.getProtectionNotification(ProtectionStatusNotification.PROTECTION_STARTED, stats);
        assertEquals(context.getString(R.string.protection_running), title(running));
        assertTrue(text(running).contains("3 blocked"));
        assertEquals(1, running.actions.length);
        assertEquals(context.getString(R.string.pause_protection_button_text), running.actions[0].title.toString());
        // The pause button's PendingIntent must carry the PAUSE_PROTECTION action, read from its
        // saved intent.
        assertEquals("com.torlanex.android.PAUSE_PROTECTION", shadowOf(running.actions[0].actionIntent).getSavedIntent().getAction());

        // The reused builder must not carry the pause button over to the preparing notification
        Notification preparing = service.getProtectionNotification(ProtectionStatusNotification.PROTECTION_PREPARING, null);
        assertEquals(context.getString(R.string.protection_preparing), title(preparing));
        // Either null or an empty array counts as having no buttons.
        assertTrue(preparing.actions == null || preparing.actions.length == 0);

        Notification paused = service.getProtectionNotification(ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_BUTTON, null);
        assertEquals(context.getString(R.string.serviceManagerPauseProtectionNotificationTitle), title(paused));
        assertEquals(context.getString(R.string.protection_paused_tap_to_resume), text(paused));
        // Tapping the paused notification sends START_PROTECTION.
        assertEquals("com.torlanex.android.START_PROTECTION", shadowOf(paused.contentIntent).getSavedIntent().getAction());

        // With the NONE icon type only network and VPN pauses are shown, and only when enforced
        preferences.setNotificationIconCode(NotificationIconType.NONE.getCode());
        // A new instance is built after the NONE code is stored, so it starts from that setting.
        NotificationServiceImpl silent = new NotificationServiceImpl(context, preferences);
        assertNull(silent.getProtectionNotification(ProtectionStatusNotification.PROTECTION_STARTED, stats));
        assertNull(silent.getProtectionNotification(ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_NETWORK, null));
        // commit() writes synchronously, so the next call already sees the enforce flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref.enforce.paused.notification", true).commit();
        Notification networkPause = silent.getProtectionNotification(ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_NETWORK, null);
        assertEquals(context.getString(R.string.serviceManagerPauseProtectionNotificationText), text(networkPause));
        // A pause caused by the button stays hidden even when enforced; only the network pause is
        // shown.
        assertNull(silent.getProtectionNotification(ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_BUTTON, null));
    }

    @Test
    public void runningNotificationOpensTheAppAfterAPermissionNotification() {
        // The permission notification comes first; the running notification that follows must
        // still open MainActivity.
        service.getProtectionNotification(ProtectionStatusNotification.VPN_PERMISSION_NEEDED, null);
        Notification running = service.getProtectionNotification(ProtectionStatusNotification.PROTECTION_STARTED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firewallNotificationAndItsPauseAction() {
        service.showFirewallNotification("com.example.blocked");
        // The firewall notification is posted under id 100000.
        Notification notification = notifications.getNotification(100000);
        assertNotNull(notification);
        assertEquals("com.example.blocked was blocked", title(notification));
        Notification.Action pause = notification.actions[0];
        assertEquals(context.getString(R.string.firewallNotificationPauseText), pause.title.toString());
        // The pause action is a broadcast that carries the blocked package in the package_name
        // extra.
        assertTrue(shadowOf(pause.actionIntent).isBroadcast());
        Intent pauseIntent = shadowOf(pause.actionIntent).getSavedIntent();
        assertEquals("com.example.blocked", pauseIntent.getStringExtra("package_name"));

        // An update reuses the notification and its id
        service.showFirewallNotification("com.example.blocked");
        // A second show for the same package keeps a single notification.
        assertEquals(1, notifications.size());

        // The pause action allows the app for now and takes the notification away; it is not
        // shown again while the app is allowed
        new ProtectionActionsReceiver().onReceive(context, pauseIntent);
        // The receiver, given the same saved intent, removes the notification, and the next show
        // for that package posts nothing.
        assertEquals(0, notifications.size());
        service.showFirewallNotification("com.example.blocked");
        assertEquals(0, notifications.size());
    }

    @Test
    public void licenceNotificationDays() {
        // showLicence returns the title id that was posted: premium shows at 14 and 1 days, trial
        // at 3 and 1, while trial at 14 and premium at 3, 7 and -2 post nothing.
        assertEquals(R.string.premiumLicenseExpireSoonNotificationTitle, showLicence(false, 14));
        assertEquals(R.string.trialLicenseExpireSoonNotificationTitle, showLicence(true, 3));
        assertEquals(R.string.trialLicenseExpireSoonNotificationTitle, showLicence(true, 1));
        assertEquals(R.string.premiumLicenseExpireSoonNotificationTitle, showLicence(false, 1));
        assertEquals(0, showLicence(true, 14));
        assertEquals(0, showLicence(false, 3));
        assertEquals(0, showLicence(false, 7));
        assertEquals(0, showLicence(false, -2));
        // The helper is called again to post the notification, and its text contains the number of
        // days.
        assertTrue(text(notificationOf(showLicence(false, 14))).contains("14 days"));

        // Once per 12 hours
        showLicence(false, 14);
        // The helper reset the last-shown time and this direct call does not, so the call is
        // throttled and only one notification remains.
        service.showLicenseNotification(false, new Date(System.currentTimeMillis() + 14 * DAY));
        assertEquals(1, notifications.size());

        // At 0 days the expired notification is shown, and then never again
        assertEquals(R.string.premiumExpiredNotificationTitle, showLicence(false, 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Unlike showLicence this resets only the last-shown time; even so, after the expired
        // notification, an expiry one day away shows nothing.
        preferences.setLastLicenseNotificationTime(0);
        service.showLicenseNotification(false, new Date(System.currentTimeMillis() + DAY));
        assertEquals(0, notifications.size());
    }

    @Test
    public void toasts() {
        service.showToastResource(R.string.progressGenericErrorText);
        assertEquals(context.getString(R.string.progressGenericErrorText), toastText());

        // From another thread the toast is posted to the main thread
        Thread thread = new Thread(() -> service.showToastWithCount(Arrays.asList("a", "b"), R.string.trialLicenseExpireSoonNotificationMessage));
        // A plain Thread has no looper of its own; after join, the main looper is idled so that
        // the posted toast runs.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        // The list holds two items, so its count of 2 fills the message.
        assertEquals("The trial ends in 2 days. Tap to get a licence", toastText());
    }

    /**
     * Shows the licence notification for an expiry the given days away, with the throttle and
     * the final flag reset; returns the notification id shown (its title resource), or 0.
     */
    private int showLicence(boolean trial, int days) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Both throttle inputs are cleared, so each call is judged only on the days and the trial
        // flag.
        preferences.setLastLicenseNotificationTime(0);
        preferences.setLicenseNotificationDisabled(false);
        service.showLicenseNotification(trial, new Date(System.currentTimeMillis() + days * DAY));
        // The title resource ids also serve as the notification ids; the first one found is
        // returned, and it must be the only notification posted.
        int[] ids = {R.string.premiumLicenseExpireSoonNotificationTitle, R.string.trialLicenseExpireSoonNotificationTitle,
                R.string.premiumExpiredNotificationTitle, R.string.trialLicenseExpireNotificationTitle};
        for (int id : ids) {
            if (notifications.getNotification(id) != null) {
                assertEquals(1, notifications.size());
                return id;
            }
        }
        // With none of the ids posted, the manager must hold no notification at all, which 0
        // reports.
        assertEquals(0, notifications.size());
        return 0;
    }

    private Notification notificationOf(int id) {
        return notifications.getNotification(id);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String toastText() {
        assertNotNull(ShadowToast.getLatestToast());
        // The toast's text is read from the android.R.id.message view in its layout.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
