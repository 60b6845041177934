/*
 * Builds, posts and cancels the app's notifications and toasts through the system
 * NotificationManager. The ongoing protection status notification comes from one shared builder
 * guarded by lock. createTitledNotification, createStatusNotification and
 * createRunningNotification fill that builder in, and the first two drop it after building so the
 * next status starts again from createBaseBuilder. Per-package firewall notifications are cached
 * in firewallNotifications with their own sequential IDs. Most other notices post under a fixed
 * number or a string resource ID, which lets the matching cancel method find them again. Every
 * toast passes through postToast so it is created on the main thread, and channels are registered
 * in the constructor from NotificationChannelMeta.
 */
package com.torlanex.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.torlanex.android.AppComponents;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.apps.AppNameUtils;
import com.torlanex.android.helpers.HelpUrlBuilder;
import com.torlanex.android.onboarding.OnboardingState;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.filtering.commons.DeviceName;
import com.torlanex.android.filtering.commons.LogLevel;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.filtering.commons.ThreadHelper;
import com.torlanex.android.filtering.dns.PrivateDnsSettings;
import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.android.filtering.filter.TemporaryAllowlist;
import com.torlanex.android.model.AppEfficiency;
import com.torlanex.android.model.IgnoredEvent;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.NotificationIconType;
import com.torlanex.android.model.enums.ProtectionStatusNotification;
import com.torlanex.android.orbot.OrbotStarter;
import com.torlanex.android.receivers.ExclusionsReceiver;
import com.torlanex.android.receivers.ProtectionActionsReceiver;
import com.torlanex.android.ui.AppsManagementPackageActivity;
import com.torlanex.android.ui.AssistantActivity;
import com.torlanex.android.ui.CustomTabsActivity;
import com.torlanex.android.ui.DangerousSettingsActivity;
import com.torlanex.android.ui.DnsActivity;
import com.torlanex.android.ui.FilteringMethodActivity;
import com.torlanex.android.ui.LicenseActivity;
import com.torlanex.android.ui.MainActivity;
import com.torlanex.android.ui.OutboundProxyActivity;
import com.torlanex.android.ui.PremiumPromoActivity;
import com.torlanex.android.ui.ProtectionLevelActivity;
import com.torlanex.android.ui.YoutubeActivity;
import com.torlanex.android.ui.utils.DetailsUtils;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;
import com.torlanex.android.ui.utils.UiHelper;
import com.torlanex.commons.util.DateUtils2;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationServiceImpl implements NotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationServiceImpl.class);
    /**
     * First ID handed to firewall notifications; nextNotificationId counts up from here, one ID
     * for each new package entry.
     */
    private static final int NOTIFICATION_ID_STARTING_NUMBER = 100000;
    private final Context context;
    /**
     * Current icon mode. getProtectionNotification reads it to decide whether a status
     * notification is built at all, and updateSmallIcon reads it to pick the priority.
     * setNotificationIconType replaces it.
     */
    private NotificationIconType iconType;

    private final PreferencesService preferences;
    /**
     * Builder reused for the protection status notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Request codes for firewall PendingIntents. Each new firewall notification consumes two of
     * them, one for the content intent and one for the pause action. The value changes only inside
     * the firewallNotifications lock. Distinct request codes keep PendingIntents whose intents
     * compare equal from being matched as the same one under FLAG_UPDATE_CURRENT.
     */
    private int firewallRequestCode = 10000;
    /**
     * Atomic request-code source for unknown-CA notifications. Each call takes three codes, so its
     * content intent and both action PendingIntents stay distinct from those of other calls, even
     * when calls come from several threads.
     */
    private final AtomicInteger requestCodeCounter = new AtomicInteger(1000000);
    /**
     * Guards notificationBuilder; every method that reads, fills or replaces the shared builder
     * holds it.
     */
    private final Object lock = new Object();
    /**
     * Bound to the main looper so postToast can move toast creation away from background threads.
     */
    private final Handler mainHandler;
    /**
     * Maps a package name to its firewall notification entry. All access synchronizes on the map
     * itself, and nextNotificationId and firewallRequestCode change only under that same lock.
     */
    private final Map<String, NotificationEntry> firewallNotifications = new HashMap<>();
    private int nextNotificationId = NOTIFICATION_ID_STARTING_NUMBER;

    public NotificationServiceImpl(Context context, PreferencesService preferencesService) {
        LOG.info("Creating NotificationService instance for {}", context);
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.preferences = preferencesService;
        // Must come after the preferences assignment, because loadNotificationIconType reads the
        // stored code from it.
        this.iconType = loadNotificationIconType();
        // Channels are registered on each construction. The platform does not create a second
        // channel when an existing channel ID is registered again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CompatibilityChecks.supportsNotificationChannels()) {
            createNotificationChannels();
        }
    }

    /**
     * Sets the new notification icon type.
     */
    @Override
    public void setNotificationIconType(NotificationIconType type) {
        // The field is set before the refresh, because the refresh rebuilds the status
        // notification through getProtectionNotification, which reads iconType. The code is also
        // persisted so loadNotificationIconType returns it on the next construction.
        this.iconType = type;
        this.preferences.setNotificationIconCode(type.getCode());
        AppComponents.getInstance(context).protectionService.refreshNotification();
    }

    @Override
    public void cancelNotification(int notificationId) {
        // A null manager makes the cancel a no-op.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    @Override
    public void dismissPrivateDnsNotification() {
        // 129 is the ID that showPrivateDnsNotification posts under, so this removes that notice.
        cancelNotification(129);
    }

    @Override
    public void cancelAppNotification(String packageName) {
        // The map lock makes lookup, cancel and removal one step against a concurrent
        // showFirewallNotification for the same package.
        synchronized (firewallNotifications) {
            // A null package name cancels every cached firewall notification and empties the
            // cache. Otherwise only that package's entry is removed, and an unknown package does
            // nothing.
            if (packageName == null) {
                // Cancelling all at once
                for (NotificationEntry notificationEntry : firewallNotifications.values()) {
                    cancelNotification(notificationEntry.id);
                }
                firewallNotifications.clear();
            } else {
                NotificationEntry notificationEntry = firewallNotifications.remove(packageName);
                if (notificationEntry != null) {
                    cancelNotification(notificationEntry.id);
                }
            }
        }
    }

    @Override
    public void showUpdateAvailableNotification() {
        cancelNotification(R.string.applicationUpdateAvailableNotificationTitle);
    }

    @Override
    public void dismissOutboundProxyNotifications() {
        // Removes both outbound proxy notices: 126 is the ongoing status from
        // showOutboundProxyNotification and 127 the disconnected notice from
        // showOutboundProxyDisconnected.
        cancelNotification(126);
        cancelNotification(127);
    }

    @Override
    public Notification getProtectionNotification(ProtectionStatusNotification protectionStatus, TrafficStats trafficStats) {
        // With the NONE icon mode, null is returned and no status notification is built. The
        // exception is a pause caused by network loss or another VPN while the
        // pref.enforce.paused.notification flag is on. Example: NONE plus
        // PROTECTION_PAUSED_DUE_TO_BUTTON returns null, while NONE plus
        // PROTECTION_PAUSED_DUE_TO_VPN with the flag on continues to the switch.
        if (iconType == NotificationIconType.NONE) {
            boolean isNetworkLostPaused = protectionStatus == ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_NETWORK ||
                    protectionStatus == ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_VPN;

            if (!isNetworkLostPaused ||
                    !AppComponents.getInstance(context).statusProvider.isEnabled("pref.enforce.paused.notification")) {
                return null;
            }
        }

        // Maps each status to one of the three shared-builder factories. The configure-VPN notice
        // gets a content intent that starts protection through ProtectionActionsReceiver. The
        // configure-app and preparing notices pass null and keep the main-screen intent from
        // createBaseBuilder.
        switch (protectionStatus) {
            case APP_NOT_CONFIGURED:
                return createTitledNotification(context.getString(R.string.protection_configure_app_title),
                        context.getString(R.string.protection_configure_app_summary),
                        null);
            case VPN_PERMISSION_NEEDED:
                return createTitledNotification(context.getString(R.string.protection_configure_vpn_title),
                        context.getString(R.string.protection_configure_vpn_summary),
                        ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.START_PROTECTION"));
            case PROTECTION_PREPARING:
                return createTitledNotification(context.getString(R.string.protection_preparing),
                        context.getString(R.string.please_wait),
                        null);
            case PROTECTION_PAUSED_DUE_TO_NETWORK:
            case PROTECTION_PAUSED_DUE_TO_VPN:
            case PROTECTION_PAUSED_DUE_TO_BUTTON:
                return createStatusNotification(protectionStatus);
            // The running text depends on the filtering mode. A mode other than the three checked
            // here falls through into default, and the method returns null.
            case PROTECTION_STARTED:
                FilteringMode runningMode = FilteringMode.getCurrent();
                if (FilteringMode.PROXY_TRANSPARENT.equals(runningMode)) {
                    return createRunningNotification(context.getString(R.string.protection_running),
                            getStatisticsText(trafficStats));
                } else if (FilteringMode.PROXY_MANUAL.equals(runningMode)) {
                    // In manual proxy mode the title reports running protection only once the
                    // system proxy points at the local port. Otherwise it shows the waiting text
                    // with the configured port; for example, port 8080 turns "{0}" into "8080".
                    // The body likewise switches between statistics and the not-configured
                    // message.
                    final String title;
                    if (isLocalProxyActive()) {
                        title = context.getString(R.string.protection_running);
                    } else {
                        int proxyPort = preferences.getProxyPort();
                        title = context
                                .getString(R.string.proxyServiceNotificationManualWaitingText)
                                .replace("{0}", Integer.toString(proxyPort));
                    }
                    return createRunningNotification(title,
                            isLocalProxyActive() ?
                                    getStatisticsText(trafficStats) :
                                    context.getString(R.string.proxy_is_not_configured));
                } else if (FilteringMode.VPN.equals(runningMode)) {
                    return createRunningNotification(context.getString(R.string.protection_running),
                            getStatisticsText(trafficStats));
                }
            default:
        }

        return null;
    }

    /**
     * Shows in the status notification that the protection waits for the network.
     */
    public void notifyConnectionUnavailable() {
        // The traffic stats are null because the paused path never reads them. With the NONE icon
        // mode and the enforce flag off, getProtectionNotification returns null and nothing is
        // posted. Posting under the protection service's status ID replaces whatever status is
        // currently shown.
        Notification notification = getProtectionNotification(ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_NETWORK, null);
        if (notification != null) {
            showNotification(ProtectionServiceImpl.STATUS_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void showToastText(String text) {
        postToast(text);
    }

    @Override
    public void showToastResource(int text) {
        postToast(context.getString(text));
    }

    @Override
    public void showToastWithCount(List<String> entries, int textId) {
        // The "{0}" placeholder gets the list size; for example, three entries give "3". The
        // entries themselves are not shown.
        postToast(context.getString(textId).replace("{0}", String.valueOf(entries.size())));
    }

    @Override
    public void showVpnSetupError() {
        // On Lollipop, when the local VPN service is already running, a Lollipop-specific message
        // replaces the generic setup error.
        if (CompatibilityChecks.isLollipop() && LocalVpnService.isRunning()) {
            showToastResource(R.string.vpnVpnLollipopIssueDialogMessage);
        } else {
            showToastResource(R.string.vpnSetupErrorAlertDialogMessage);
        }
    }

    @Override
    public void showProxySetupError() {
        showToastResource(R.string.proxySetupErrorAlertDialogMessage);
    }

    @Override
    public void showGenericError() {
        showToastResource(R.string.progressGenericErrorText);
    }

    @Override
    public NotificationIconType loadNotificationIconType() {
        // Maps the stored code back to an enum constant through NotificationIconType.getByCode;
        // the constructor uses it to restore the last chosen mode.
        return NotificationIconType.getByCode(preferences.getNotificationIconCode());
    }

    @Override
    public void showExportLogSuccess(String logName) {
        postToast(context.getString(R.string.export_log_success, logName));
    }

    @Override
    public void showOpenFileError() {
        showToastResource(R.string.openDownloadedFileError);
    }

    @Override
    public void onIgnoredEvent(IgnoredEvent ignoredEvent) {
        // NOP
    }

    @Override
    public void showCriticalErrorNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen forward instead of stacking a
        // new one.
        final Intent showIntent = new Intent(context, MainActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(),
                context.getString(R.string.criticalErrorNotificationTitle), context.getString(R.string.criticalErrorNotificationText), notificationIntent);
        Notification notification = null;
        if (builder == null) {
            LOG.warn("Failed to create builder for notification with content intent!");
        } else {
            builder.setSmallIcon(R.drawable.conflict);
            builder.setShowWhen(false);
            notification = builder.build();
        }
        if (notification == null) {
            return;
        }

        // The title's string resource ID doubles as the notification ID, so a repeated critical
        // error replaces the earlier one.
        showNotification(R.string.criticalErrorNotificationTitle, notification);
    }

    @Override
    public void showAppConflictNotification(AppConflictService.AppConflictType conflict) {
        // Conflict types the user has switched off in preferences produce nothing.
        final boolean appConflictEnabled = preferences.isAppConflictEnabled(conflict);

        if (!appConflictEnabled) {
            return;
        }

        // Browser and application conflicts are matched by their parent type, so any child of
        // those groups lands in the matching branch. The pay-app and tethering types are matched
        // exactly. The two exact pay-app checks run before the generic application-parent check,
        // so those types get their own notice even if they belong to that group.
        if (AppConflictService.AppConflictType.UNSUPPORTED_BROWSER.equals(conflict.getParent())) {
            // The "{0}" placeholder becomes the conflicting application's name. HelpUrlBuilder
            // builds the help link from the page plus a source label.
            String text = context
                    .getString(R.string.appConflictUnsupportedBrowserNotificationText)
                    .replace("{0}", conflict.getConflictedApplicationName());

            showConflictNotification(R.string.appConflictUnsupportedBrowserNotificationTitle,
                    text,
                    HelpUrlBuilder.build(context,
                            AppCore.getInstance().getUnsupportedBrowserPage(),
                            "application_conflict_notification"));
        } else if (AppConflictService.AppConflictType.UNSUPPORTED_APPLICATION_SAMSUNG_PAY.equals(conflict)) {
            showSamsungPayNotification();
        } else if (AppConflictService.AppConflictType.UNSUPPORTED_APPLICATION_SAMSUNG_PAY_MINI.equals(conflict)) {
            showSamsungPayNotification();
        } else if (AppConflictService.AppConflictType.UNSUPPORTED_APPLICATION.equals(conflict.getParent())) {
            String text = context
                    .getString(R.string.appConflictUnsupportedApplicationNotificationText)
                    .replace("{0}", conflict.getConflictedApplicationName());

            showConflictNotification(R.string.appConflictUnsupportedApplicationNotificationTitle,
                    text,
                    HelpUrlBuilder.build(context,
                            AppCore.getInstance().getUnsupportedAppPage(),
                            "application_conflict_notification"));
        } else if (AppConflictService.AppConflictType.VPN_TETHERING.equals(conflict)) {
            String text = context.getString(R.string.appConflictTetheringNotificationText);
            showConflictNotification(R.string.appConflictTetheringNotificationTitle,
                    text,
                    HelpUrlBuilder.build(context,
                            AppCore.getInstance().getVpnTetheringPage(),
                            "application_conflict_notification"));
        }
    }

    @Override
    public void showFirewallNotification(String packageName) {
        synchronized (firewallNotifications) {
            NotificationEntry notificationEntry = firewallNotifications.get(packageName);
            // Entries expire two minutes after creation, measured from the stored timestamp and
            // not from the last repost. Example: an entry created at t=0 and reposted at t=90 s is
            // still discarded on a call at t=130 s. Its notification is cancelled, and a fresh
            // entry with a new ID is made below. The stale entry stays in the map until the put at
            // the end replaces it.
            if (notificationEntry != null && System.currentTimeMillis() - notificationEntry.timestamp > DateUtils.MILLIS_PER_MINUTE * 2) {
                // If the cached notification is more than 2 minutes old, reset it.
                cancelNotification(notificationEntry.id);
                notificationEntry = null;
            }

            // The allowlist check follows the expiry step, so a stale notice is cancelled even for
            // an app that is now temporarily allowed.
            if (TemporaryAllowlist.getInstance().isTemporarilyAllowed(packageName)) {
                // The app is temporarily allowed, don't do anything.
                LOG.debug("The app {} is temporarily allowed, not showing anything", packageName);
                return;
            }

            final boolean updating;
            // A new entry takes the next sequential ID. The updating flag records whether the
            // entry is already in the map, which decides the put at the end.
            if (notificationEntry == null) {
                // There is no notification for this package name yet. Let's put a new one in the cache
                notificationEntry = new NotificationEntry(nextNotificationId++, System.currentTimeMillis());
                updating = false;
            } else {
                LOG.debug("There is already a notification for {}, will update or re-create it", packageName);
                updating = true;
            }

            // If the entry holds no notification, let's build it here
            Notification notification = notificationEntry.notification;
            if (notification == null) {
                // Intent to open the app properties for the package
                Intent intent = AppsManagementPackageActivity.createIntent(context, packageName);
                // CLEAR_TASK with EXCLUDE_FROM_RECENTS opens the package screen in a fresh task
                // that stays out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent notificationIntent = PendingIntent.getActivity(context, firewallRequestCode++,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The pause action is attached only if the receiver returns a PendingIntent.
                PendingIntent pausePendingIntent = ProtectionActionsReceiver.createPendingIntent(context,
                        packageName, firewallRequestCode++);

                String appName = AppNameUtils.getAppName(context, packageName);
                // String.format inserts the app name, resolved from the package, into the title
                // pattern.
                String title = String.format(context.getString(R.string.firewallNotificationTitle), appName);
                CharSequence text = context.getText(R.string.firewallNotificationText);
                CharSequence pauseButtonText = context.getText(R.string.firewallNotificationPauseText);

                NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.FIREWALL_CHANNEL.getChannelId(), title, text,
                        notificationIntent);
                if (builder != null) {
                    if (pausePendingIntent != null) {
                        builder.addAction(R.drawable.paused, pauseButtonText, pausePendingIntent);
                    }
                    builder.setSmallIcon(R.drawable.conflict);
                    // High priority and lights make the notice prominent on Android versions
                    // before channels, where the FIREWALL_CHANNEL importance does not apply.
                    // Auto-cancel removes it on tap.
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setAutoCancel(true);

                    notification = builder.build();
                    notificationEntry.notification = notification;
                }

                // Without a built notification there is nothing to post, so the entry is neither
                // shown nor cached.
                if (notification == null) {
                    return;
                }
            }

            showNotification(notificationEntry.id, notification);

            // Entries found in the map are already stored under the package name; only new ones
            // are added, and only after showNotification has run.
            if (!updating) {
                // It was a new notification, let's also put it into the cache
                firewallNotifications.put(packageName, notificationEntry);
            }
        }
    }

    @Override
    public void showUnknownCaNotification(String packageName, String domain) {
        // Intent to open the app properties
        Intent intent = AppsManagementPackageActivity.createIntent(context, packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each call takes a new request code, so PendingIntents from different unknown-CA notices
        // are never matched as the same one and overwritten through FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCodeCounter.incrementAndGet(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // We can only ignore at application level if the domain argument isn't empty
        String appName = AppNameUtils.getAppName(context, packageName);
        String title = context.getString(R.string.unknown_ca_notification_title);
        String message;
        // An empty or null domain selects the app-only message with one placeholder. Otherwise the
        // message names both the app and the domain.
        if (StringUtils.isEmpty(domain)) {
            message = String.format(context.getString(R.string.unknown_ca_notification_message_app), appName);
        } else {
            message = String.format(context.getString(R.string.unknown_ca_notification_message_domain), appName, domain);
        }

        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(), title, message, contentIntent);
        // The ID is the message's hash, so two calls that produce the same text replace each
        // other, while different domains give separate notices. The same ID is handed to both
        // receiver PendingIntents, so they carry the ID of the notice they belong to.
        int notificationId = message.hashCode();

        // Disabling filtering for this package
        PendingIntent disableAllPendingIntent = ExclusionsReceiver.createPendingIntent(context, packageName, notificationId, requestCodeCounter.incrementAndGet());
        // Ignoring the domain for this package
        PendingIntent ignorePendingIntent = ExclusionsReceiver.createPendingIntent(context, packageName, domain, notificationId, requestCodeCounter.incrementAndGet());

        // Disable filtering for this app
        builder.addAction(0, context.getText(R.string.unknown_ca_disable_for_app), disableAllPendingIntent);

        // Ignoring the domain is only offered when there is one
        if (StringUtils.isNotEmpty(domain)) {
            builder.addAction(0, context.getText(R.string.unknown_ca_ignore_for_app), ignorePendingIntent);
        }

        // Same prominent style as the firewall notices: conflict icon, high priority, lights and
        // removal on tap.
        builder.setSmallIcon(R.drawable.conflict);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        showNotification(notificationId, builder.build());
    }

    @Override
    public void showOrbotNotInstalled() {
        // The three outbound-proxy error methods share one shape. Each has an error title, a
        // specific message, a content intent leading to the fix and the OUTBOUND_PROXY_CHANNEL.
        // Each posts under its own message resource ID, so every error kind has its own slot and a
        // repeat of the same error replaces it.
        Intent intent = OrbotStarter.createInstallIntent(context);
        CharSequence title = context.getText(R.string.error);
        CharSequence message = context.getText(R.string.orbotNotInstalledError);
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OUTBOUND_PROXY_CHANNEL.getChannelId(), title, message,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        if (builder == null) {
            LOG.warn("Failed to create builder for orbot not installed notification!");
            return;
        }
        // Not ongoing, so the user can swipe it away, unlike the ongoing status notice on the same
        // channel.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.ic_proxy_conflict);

        showNotification(R.string.orbotNotInstalledError, builder.build());
    }

    @Override
    public void showOrbotSettingsConflict() {
        // The settings-conflict notice opens the outbound proxy screen, bringing an existing one
        // forward.
        Intent intent = new Intent(context, OutboundProxyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CharSequence title = context.getText(R.string.error);
        CharSequence message = context.getText(R.string.orbotIntegrationSettingsError);
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OUTBOUND_PROXY_CHANNEL.getChannelId(), title, message,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        if (builder == null) {
            LOG.warn("Failed to create builder for orbot settings conflict notification!");
            return;
        }
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.ic_proxy_conflict);

        showNotification(R.string.orbotIntegrationSettingsError, builder.build());
    }

    @Override
    public void showOrbotStartTimeout() {
        // The intent names an action in another package, and setPackage limits delivery to that
        // package only.
        Intent intent = new Intent("org.torproject.android.START_TOR");
        intent.setPackage("org.torproject.android");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CharSequence title = context.getText(R.string.error);
        CharSequence message = context.getText(R.string.orbotStartTimeoutError);
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OUTBOUND_PROXY_CHANNEL.getChannelId(), title, message,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        if (builder == null) {
            LOG.warn("Failed to create builder for orbot start timeout notification!");
            return;
        }
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.ic_proxy_conflict);

        showNotification(R.string.orbotStartTimeoutError, builder.build());
    }

    @Override
    public void showOutboundProxyDisconnected(FilteringConfiguration proxy) {
        // proxy must be non-null here, since its name goes straight into the title.
        String title = context.getString(R.string.outbound_proxy_disconnected_from, proxy.getName());
        String message = context.getString(R.string.outbound_proxy_disconnected_from_summary);
        // Tapping sends the connect action to ProtectionActionsReceiver instead of opening a
        // screen.
        PendingIntent connectIntent = ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.CONNECT_OUTBOUND_PROXY");
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OUTBOUND_PROXY_CHANNEL.getChannelId(), title, message,
                connectIntent);
        if (builder == null) {
            LOG.warn("Failed to create builder for outbound proxy disconnected notification!");
            return;
        }
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.ic_proxy_paused);
        builder.setGroup("com.torlanex.android.GROUP_MAIN");
        // ID 127 is separate from the ongoing status at 126, so both can be visible together, and
        // dismissOutboundProxyNotifications removes both.
        showNotification(127, builder.build());
    }

    @Override
    public void showOutboundProxyNotification(boolean orbotStatus, FilteringConfiguration proxy) {
        // A false status removes the ongoing proxy notice and stops; nothing else is built.
        if (!orbotStatus) {
            cancelNotification(126);
            return;
        }
        // A null proxy means not connected, which selects the not-connected title and the
        // disconnected summary.
        boolean isConnected = proxy != null;

        Intent showIntent = new Intent(context, OutboundProxyActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String title = isConnected ?
                context.getString(R.string.outbound_proxy_connected_to, proxy.getName()) :
                context.getString(R.string.outbound_proxy_not_connected);
        String message = isConnected ?
                context.getString(R.string.outbound_proxy_connected_to_summary) :
                context.getString(R.string.outbound_proxy_disconnected_from_summary);
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OUTBOUND_PROXY_CHANNEL.getChannelId(), title, message,
                PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE));

        if (builder == null) {
            LOG.warn("Failed to create builder for outbound proxy notification!");
            return;
        }
        // Ongoing and not auto-cancelled, so it stays until ID 126 is cancelled. It shares
        // GROUP_MAIN with the running protection notification.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.ic_proxy_notification);
        builder.setGroup("com.torlanex.android.GROUP_MAIN");
        // The preference can lower it to minimum priority, which takes effect where channel
        // importance does not apply.
        if (preferences.isProxyNotificationLowPriority()) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        // Objects.equals treats a null stored value as not shown. The disconnect button therefore
        // appears whenever the proxy is connected, unless the flag is stored as true.
        if (isConnected && !Objects.equals(preferences.getDisconnectNotificationShown(), true)) {
            PendingIntent disconnectIntent = ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.DISCONNECT_OUTBOUND_PROXY");
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_cancel, context.getText(R.string.disconnect), disconnectIntent));
        }
        showNotification(126, builder.build());
    }

    @Override
    public void showLicenseNotification(boolean trialLicense, Date expiredDate) {
        // A null expiry date yields -1, which fails every day test below, so nothing is shown.
        long daysLeft = expiredDate == null ? -1 : DateUtils2.daysBetween(new Date(), expiredDate);

        boolean disableLicenseNotification = preferences.isLicenseNotificationDisabled();
        boolean showLicenseNotification = false;
        if (!disableLicenseNotification) {
            long lastNotificationTime = preferences.getLastLicenseNotificationTime();
            // The notice is shown at most once every 12 hours, and only on certain days. Those
            // days are 14 days before a paid license ends, 3 days before a trial ends, and the
            // final two days, when daysLeft is 1 or 0. Example: a trial with daysLeft 3 last shown
            // 13 hours ago gives true. daysLeft 2 gives false, and daysLeft -4 fails daysLeft >
            // -1.
            showLicenseNotification = (lastNotificationTime <= 0 || System.currentTimeMillis() - lastNotificationTime >= DateUtils.MILLIS_PER_HOUR * 12)
                    && ((!trialLicense && daysLeft == 14) || (trialLicense && daysLeft == 3) || (daysLeft <= 1 && daysLeft > -1));
        }
        if (!showLicenseNotification) {
            return;
        }

        int title;
        // daysLeft of 1 or more selects the expiring-soon wording; 0 selects the expired wording.
        if (daysLeft > 0) {
            title = trialLicense ? R.string.trialLicenseExpireSoonNotificationTitle : R.string.premiumLicenseExpireSoonNotificationTitle;
        } else {
            title = trialLicense ? R.string.trialLicenseExpireNotificationTitle : R.string.premiumExpiredNotificationTitle;
        }

        int message;
        if (daysLeft > 0) {
            message = trialLicense ? R.string.trialLicenseExpireSoonNotificationMessage : R.string.premiumLicenseExpireSoonNotificationMessage;
        } else {
            message = trialLicense ?
                    R.string.trialLicenseExpireNotificationMessage : R.string.premiumExpiredNotificationMessage;
        }

        // "{0}" becomes the day count, for example "14" for a paid license two weeks out.
        String messageText = StringUtils.replace(context.getString(message), "{0}", String.valueOf(daysLeft));
        final Intent showIntent = new Intent(context, LicenseActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.LICENSE_STATUS_CHANNEL.getChannelId(),
                context.getString(title), messageText, PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE));
        if (builder == null) {
            LOG.warn("Failed to create builder for license notification!");
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            // The title resource ID serves as the notification ID, so the soon and expired
            // variants occupy separate slots.
            showNotification(title, builder.build());
        }
        // At daysLeft 0 the preference turns the notice off for good. Earlier shows only store the
        // timestamp that drives the 12-hour gap.
        if (daysLeft <= 0) {
            preferences.setLicenseNotificationDisabled(true);
        } else {
            preferences.setLastLicenseNotificationTime(System.currentTimeMillis());
        }
    }

    @Override
    public void showPremiumExpiredNotification() {
        cancelNotification(R.string.premiumExpiredNotificationTitle);
    }

    @Override
    public void showIpv6ConflictNotification() {
        String title = context.getString(R.string.transparent_proxy_conflict_ipv6_title);
        String message = context.getString(R.string.transparent_proxy_conflict_ipv6_message);

        Intent intent = new Intent(context, FilteringMethodActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intentSettings = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The notice has no content intent of its own; the action button opens the filtering
        // method screen. Both IPv6 conflict variants post under 130, so the UDP variant replaces
        // this one, and cancelTransparentProxyNotification clears either.
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(), title, message, null);
        builder.addAction(0, context.getString(R.string.transparent_proxy_conflict_button_filtering_mode), intentSettings);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        showNotification(130, builder.build());
    }

    @Override
    public void showUdpIpv6ConflictNotification() {
        Intent intentDns = new Intent(context, DnsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentDns = PendingIntent.getActivity(context, 0, intentDns, PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.transparent_proxy_conflict_ipv6_title);
        String message = context.getString(R.string.transparent_proxy_conflict_udp_ipv6_message);

        Intent intent = new Intent(context, FilteringMethodActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intentSettings = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The DNS screen intent serves as both the tap target and the first action, and the second
        // action opens the filtering method screen. Both use request code 0, but the intents
        // target different activities, so they remain separate PendingIntents.
        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(), title, message, pendingIntentDns);
        builder.addAction(0, context.getString(R.string.transparent_proxy_conflict_udp_ipv6_button_dns), pendingIntentDns);
        builder.addAction(0, context.getString(R.string.transparent_proxy_conflict_button_filtering_mode), intentSettings);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        showNotification(130, builder.build());
    }

    @Override
    public void cancelTransparentProxyNotification() {
        cancelNotification(130);
    }

    @Override
    public void showPrivateDnsNotification(PrivateDnsSettings settings) {
        // The old notice is removed first, so switching to a mode that needs no warning leaves
        // nothing shown.
        cancelNotification(129);

        // Strict mode always warns, and opportunistic mode warns only when CompatibilityChecks
        // asks for it. Any other mode returns after the cancel above.
        switch (settings.mode) {
            case PRIVATE_DNS_OPPORTUNISTIC:
                if (!CompatibilityChecks.shouldWarnAboutOpportunisticDns()) {
                    return;
                }

                break;
            case PRIVATE_DNS_STRICT:
                break;
            default:
                return;
        }

        String hostname = settings.hostname;

        final Intent showIntent = new Intent(context, DnsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // The action button opens the intent from NavigationHelper.wirelessSettingsIntent.
        // FLAG_UPDATE_CURRENT refreshes an earlier PendingIntent that has the same intent and
        // request code 0.
        final PendingIntent resolverIntent = PendingIntent.getActivity(context, 0,
                NavigationHelper.wirelessSettingsIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.private_dns_notification_title);
        // The message follows the hostname, not the mode: a non-null hostname gives the strict
        // wording with the host, and null gives the opportunistic wording.
        String message = hostname != null
                ? context.getString(R.string.private_dns_strict_notification_message, hostname)
                : context.getString(R.string.private_dns_opportunistic_notification_message);

        final NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(),
                title, message, contentIntent);
        builder.addAction(0, context.getString(R.string.private_dns_disable_button), resolverIntent);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        showNotification(129, builder.build());
    }

    /**
     * Shows a toast message with the given duration.
     */
    private void showToastMessage(String message, int duration) {
        Toast toast = createToast(message, duration);
        toast.show();
    }

    @Override
    public void showProblematicDeviceNotification() {
        Date installDate = AppNameUtils.getInstallDate(context);
        // Three conditions must all hold: DeviceName reports a problematic device, the device has
        // been up more than 10 minutes, and the app was installed more than 2 minutes ago.
        // Example: 5 minutes after a reboot, elapsedRealtime is 300000 ms, below the 600000 limit,
        // so nothing is shown. A null install date also suppresses it.
        final boolean showNotification = DeviceName.isProblematicDevice(context) &&
                SystemClock.elapsedRealtime() > 10 * DateUtils.MILLIS_PER_MINUTE &&
                installDate != null && System.currentTimeMillis() - installDate.getTime() > 2 * DateUtils.MILLIS_PER_MINUTE;
        if (!showNotification) {
            return;
        }

        String infoUrl = HelpUrlBuilder.build(context,
                AppCore.getInstance().getBackgroundWorkPage(),
                "app_notification_background_work");

        final Intent showIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoUrl));
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent,
                PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.problematic_device_title);
        String message = context.getString(R.string.problematic_device_message);

        final NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.channelId,
                title, message, contentIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.icon_notification);

        // The title resource is the ID, so repeated calls replace one notice.
        showNotification(R.string.problematic_device_title, builder.build());
    }

    @Override
    public void showSlowLoggingNotification() {
        int logLevel = preferences.getLogLevel();
        ProtectionStatusProvider statusProvider = AppComponents.getInstance(context).statusProvider;
        boolean harCaptureEnabled = statusProvider.isEnabled("pref.har.capture");
        boolean vpnCaptureEnabled = statusProvider.isEnabled("pref.vpn.capture");
        // The notice is needed while the debug log level or either capture flag is on. With all
        // three off, any existing notice is cancelled under the same ID that is used for posting
        // below.
        if (logLevel != LogLevel.DEBUG.getCode() && !harCaptureEnabled && !vpnCaptureEnabled) {
            cancelNotification(R.string.slowLoggingNotificationMessage);
        } else {
            // Tapping sends the disable action to ProtectionActionsReceiver instead of opening a
            // screen.
            PendingIntent disableLoggingIntent = ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.DISABLE_SLOW_LOGGING");
            String title = context.getString(R.string.slowLoggingNotificationTitle);
            String message = context.getString(R.string.slowLoggingNotificationMessage);
            NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(),
                    title, message, disableLoggingIntent);
            if (builder == null) {
                LOG.warn("Failed to create builder for slow logging notification!");
                return;
            }
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setSmallIcon(R.drawable.icon_notification);

            showNotification(R.string.slowLoggingNotificationMessage, builder.build());
        }
    }

    @Override
    public int showPromoNotification(Date installDate) {
        // Both dates are cut to midnight before counting, so the difference is in calendar days.
        // For example, an install at 23:50 yesterday checked at 00:10 today gives 1.
        int daysSinceInstall = DateUtils2.daysBetween(DateUtils.truncate(installDate, Calendar.DATE),
                DateUtils.truncate(new Date(), Calendar.DATE));
        // A promo runs only for users with neither an active license nor a trial, on day 1, 2, 5,
        // 8 or 10 after install. It also needs getDaysSinceStart below that day, or at most 0 on
        // day 1. Example: day 5 with 3 days since start passes; with 5 it returns -1.
        boolean pastTrialDate = !preferences.isLicenseActive() && !preferences.isTrialActive() &&
                ((daysSinceInstall == 1 && preferences.getDaysSinceStart() <= 0) ||
                (daysSinceInstall == 2 && preferences.getDaysSinceStart() < 2) ||
                (daysSinceInstall == 5 && preferences.getDaysSinceStart() < 5) ||
                (daysSinceInstall == 8 && preferences.getDaysSinceStart() < 8) ||
                (daysSinceInstall == 10 && preferences.getDaysSinceStart() < 10));
        if (!pastTrialDate) {
            return -1;
        }
        final String channelId = NotificationChannelMeta.LICENSE_STATUS_CHANNEL.getChannelId();
        NotificationCompat.Builder builder = null;
        // The cases match exactly the days admitted above, so every call that reaches this switch
        // gets a builder.
        switch (daysSinceInstall) {
            case 1: {
                // Day 1 puts the app efficiency value from the statistics provider into the title.
                AppEfficiency appEfficiency = AppComponents.getInstance(context).statisticsProvider.get();
                String title = context.getString(R.string.promo_notification_app_efficiency_title, appEfficiency.getValue());
                String body = context.getString(R.string.promo_notification_tap_power_up);
                builder = createChannelBuilder(channelId, title, body);
                break;
            }
            case 2: {
                String title = context.getString(R.string.promo_notification_malware_protection_disabled_title);
                String body = context.getString(R.string.promo_notification_tap_details);
                builder = createChannelBuilder(channelId, title, body);
                break;
            }
            case 5: {
                String title = context.getString(R.string.promo_notification_block_ads_games_title);
                String body = context.getString(R.string.promo_notification_tap_details);
                builder = createChannelBuilder(channelId, title, body);
                break;
            }
            case 8: {
                String title = context.getString(R.string.promo_notification_try_premium_feature_title);
                String body = context.getString(R.string.promo_notification_tap_activate_free_trial);
                builder = createChannelBuilder(channelId, title, body);
                break;
            }
            case 10: {
                String title = context.getString(R.string.promo_notification_protection_level_low_title);
                String body = context.getString(R.string.promo_notification_tap_settings);
                builder = createChannelBuilder(channelId, title, body);
                break;
            }
        }

        Notification notification = null;
        if (builder != null) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Days 1 and 10 open the protection level screen, and the other promo days open the
            // premium promo screen.
            if (daysSinceInstall == 1 || daysSinceInstall == 10) {
                intent.setComponent(new ComponentName(context, ProtectionLevelActivity.class));
            } else {
                intent.setComponent(new ComponentName(context, PremiumPromoActivity.class));
            }

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.icon_notification);

            notification = builder.build();
        }
        if (notification == null) {
            LOG.warn("Failed to create builder for promo notification");
            return -1;
        }
        // All promos share ID 128, so a newer promo replaces an older one. The day is stored and
        // returned; -1 means nothing was shown.
        showNotification(128, notification);
        preferences.setPromoShownDays(daysSinceInstall);
        return daysSinceInstall;
    }

    @Override
    public int showMediaNotification(String videoTitle, String channelName, Bitmap videoThumbnail, int color, boolean isPlaying) {
        // Built directly rather than through createChannelBuilder, so none of the shared defaults
        // such as big text or the brand color apply. MediaStyle lays out the actions as media
        // controls.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelMeta.MEDIA_CHANNEL.getChannelId());
        builder.setColor(color);
        builder.setContentTitle(videoTitle);
        builder.setContentText(channelName);
        builder.setSmallIcon(R.drawable.ic_youtube_play);
        builder.setLargeIcon(videoThumbnail);
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());

        final Intent showIntent = new Intent(context, YoutubeActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent,
                PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        Intent playPauseIntent = new Intent("com.torlanex.youtube.TOGGLE_PLAYBACK");
        PendingIntent pendingPlayPauseIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        // The icon reflects the playback state: a pause icon while playing, a play icon otherwise.
        // Both broadcasts use request code 0 but different actions, so they remain two
        // PendingIntents.
        builder.addAction(isPlaying ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24dp, context.getText(R.string.play_pause), pendingPlayPauseIntent);
        Intent stopIntent = new Intent("com.torlanex.youtube.STOP_PLAYBACK");
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_youtube_cross, context.getText(R.string.stop_player), pendingStopIntent);
        // The ID is the title's hash and is returned so the caller can update or cancel the same
        // notice; a different title gives a different ID.
        int notificationId = videoTitle.hashCode();
        showNotification(notificationId, builder.build());
        return notificationId;
    }

    private void showSamsungPayNotification() {
        // Shown only when OnboardingState matches the given country code; elsewhere the pay-app
        // conflicts produce nothing.
        if (!OnboardingState.isCountry(context, "ko")) {
            return;
        }

        Intent settingsIntent = new Intent(context, DangerousSettingsActivity.class);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);

        String url = HelpUrlBuilder.Links.getSamsungPayHelpUrl(context);

        PendingIntent contentIntent = CustomTabsActivity.createIntent(context, url);
        String title = context.getString(R.string.samsung_pay_notification_title);
        String message = context.getString(R.string.samsung_pay_notification_message);

        final NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(),
                title, message, contentIntent);
        // Not auto-cancelled, so tapping through to the help page leaves the notice in place. The
        // action button opens the dangerous settings screen.
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.addAction(R.drawable.icon_about, context.getString(R.string.dangerousSettings), settingsPendingIntent);

        showNotification(R.string.samsungPayNotificationMessage, builder.build());
    }

    /**
     * Builds a back stack from MainActivity's declared parent chain followed by the given intent,
     * so backing out of the opened screen passes through the main screen.
     */
    private PendingIntent createMainPendingIntent(Intent intent, int requestedCode) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(requestedCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Toast createToast(String message, int duration) {
        // A custom view replaces the default toast layout; the gravity stretches it across the
        // bottom edge.
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.transient_notification, null);
        // A zero attribute value means the theme resolved no color, and the layout keeps its own
        // background.
        int themeAttrColorPrimary = ThemeLocaleUtils.getThemeAttrData(context, R.attr.colorPrimary);
        if (themeAttrColorPrimary != 0) {
            layout.setBackgroundColor(themeAttrColorPrimary);
        }
        // The inflated layout must contain a TextView with the android.R.id.message ID for the
        // text to be set.
        TextView text = layout.findViewById(android.R.id.message);
        text.setText(message);
        toast.setView(layout);
        return toast;
    }

    /**
     * Shared starting point for most notices. It sets title and text, repeats the text as big text
     * so it expands, and adds lights, the brand color and a default small icon that callers often
     * override.
     */
    private NotificationCompat.Builder createChannelBuilder(String channelId, CharSequence title, CharSequence text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setColor(context.getResources().getColor(R.color.primaryGreen));
        builder.setSmallIcon(R.drawable.icon_notification);
        return builder;
    }

    private CharSequence getStatisticsText(TrafficStats trafficStats) {
        // Statistics appear only when traffic is nonzero; null stats or zero traffic give the
        // empty-statistics string. Traffic is scaled with two digits and the count is formatted
        // separately before both fill the pattern.
        if (trafficStats != null && trafficStats.traffic != 0) {
            String traffic = UiHelper.formatTrafficWithScale(context, trafficStats.traffic, 2);
            String trafficCount = DetailsUtils.formatCount(context, trafficStats.getCount());

            String statisticsText = context.getString(R.string.notification_statistics_pattern, trafficCount, traffic);

            // Samsung devices get a bullet instead of the black circle
            return DeviceName.isSamsung() ? statisticsText.replace('●', '•') : statisticsText;
        }
        return context.getString(R.string.protection_statistics_empty);
    }

    private void createNotificationChannels() {
        if (CompatibilityChecks.supportsNotificationChannels()) {
            try {
                List<NotificationChannel> channels = new ArrayList<>();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                for (NotificationChannelMeta channelMeta : NotificationChannelMeta.values()) {
                    String channelId = channelMeta.getChannelId();
                    String channelName = context.getString(channelMeta.getNameId());
                    String channelDescription = context.getString(channelMeta.getDescriptionId());
                    // Permanent channels, the protection status and outbound proxy ones, get low
                    // importance so their ongoing notices stay quiet; the others get default
                    // importance. Every channel has no sound and no badge.
                    int importance = channelMeta.isPermanent() ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(channelDescription);
                    channel.setShowBadge(false);
                    channel.setSound(null, null);
                    channels.add(channel);
                }
                if (notificationManager != null) {
                    notificationManager.createNotificationChannels(channels);
                } else {
                    LOG.debug("Can't get NotificationManager!");
                }
            } catch (NullPointerException e) {
                LOG.debug("Exception while creating notification channels \n", e);
            }
        }
    }

    /**
     * Posting with an ID already in use replaces that notification; a null manager means nothing
     * is posted.
     */
    private void showNotification(int notificationId, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, notification);
        }
    }

    private void showConflictNotification(int titleId, String message, String url) {
        String title = context.getString(titleId);

        // The content intent opens the help URL. The title resource ID is the notification ID, so
        // each conflict kind has one slot, and a second conflicting browser replaces the first
        // notice.
        final Intent showIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = createChannelBuilderWithIntent(NotificationChannelMeta.OTHER_CHANNEL.getChannelId(),
                title, message, contentIntent);
        if (builder == null) {
            LOG.warn("Failed to create builder for conflict notification!");
            return;
        }

        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.conflict);
        showNotification(titleId, builder.build());
    }

    /**
     * Creates a base flat builder for notification of current protection status.
     *
     * @return New flat notification builder
     */
    private NotificationCompat.Builder createBaseBuilder() {
        // Base for the status notifications: protection channel, brand color, a tap target on the
        // main screen, and ongoing so the user cannot swipe it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationChannelMeta.PROTECTION_CHANNEL.getChannelId());
        builder.setColor(context.getResources().getColor(R.color.primaryGreen));

        final Intent showIntent = new Intent(context, MainActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent,
                PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        return builder;
    }

    /**
     * Updates notification builder small icon and priority.
     */
    private void updateSmallIcon(int actualIcon) {
        // The three status factories call this while already holding lock. Java monitors are
        // reentrant, so taking it again does not block, and the builder is still created here if
        // it is missing.
        synchronized (lock) {
            if (notificationBuilder == null) {
                notificationBuilder = createBaseBuilder();
            }

            // DEFAULT keeps default priority, while LOW_PRIORITY and NONE drop to minimum. NONE
            // reaches here only for the enforced network or VPN pause, because
            // getProtectionNotification returns null for it otherwise.
            switch (iconType) {
                case DEFAULT:
                    notificationBuilder.setSmallIcon(actualIcon);
                    notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                    break;
                case LOW_PRIORITY:
                case NONE:
                    notificationBuilder.setSmallIcon(actualIcon);
                    notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                    break;
            }
        }
    }

    /**
     * Creates a notification for the paused protection state.
     *
     * @return Flat notification object
     */
    private Notification createStatusNotification(ProtectionStatusNotification protectionStatus) {
        synchronized (lock) {
            if (notificationBuilder == null) {
                notificationBuilder = createBaseBuilder();
            }
            // mActions is the builder's action list. Clearing it removes the pause and assistant
            // buttons left by a running notification, since the paused notice has none.
            notificationBuilder.mActions.clear();

            String title = context.getString(R.string.serviceManagerPauseProtectionNotificationTitle);
            String text;
            switch (protectionStatus) {
                case PROTECTION_PAUSED_DUE_TO_VPN:
                    text = context.getString(R.string.serviceManagerPauseProtectionDueToVpnNotificationText);
                    break;
                case PROTECTION_PAUSED_DUE_TO_BUTTON:
                    text = context.getString(R.string.protection_paused_tap_to_resume);
                    break;
                default:
                    text = context.getString(R.string.serviceManagerPauseProtectionNotificationText);
                    break;
            }

            // Tapping a paused notice resumes protection through the START_PROTECTION action
            // instead of opening the main screen.
            PendingIntent pendingIntent = ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.START_PROTECTION");
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            updateSmallIcon(R.drawable.paused);

            Notification result = notificationBuilder.build();
            // Dropping the shared builder makes the next protection notification start from a
            // fresh base builder. Without this, the START_PROTECTION content intent set above
            // would stay on the running notification, because createRunningNotification never sets
            // a content intent of its own.
            notificationBuilder = null;

            return result;
        }
    }

    /**
     * Creates a notification of running protection with an action to pause it.
     *
     * @return Flat notification object
     */
    private Notification createRunningNotification(CharSequence title, CharSequence content) {
        synchronized (lock) {
            if (notificationBuilder == null) {
                notificationBuilder = createBaseBuilder();
            }
            // The builder is kept after this method returns, so without this clear every refresh
            // would add another pause button.
            notificationBuilder.mActions.clear();

            final PendingIntent pendingIntent = ProtectionActionsReceiver.createPendingIntent(context, "com.torlanex.android.PAUSE_PROTECTION");
            notificationBuilder.addAction(0, context.getText(R.string.pause_protection_button_text), pendingIntent);
            // The assistant button appears only while the preference enables it.
            if (preferences.isAssistantEnabled()) {
                PendingIntent assistantIntent = AssistantActivity.createIntent(context);
                notificationBuilder.addAction(0,
                        context.getText(R.string.assistant_button_text),
                        assistantIntent);
            }
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(content);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // GROUP_MAIN is the same group the outbound proxy notices use, so they are bundled
            // together.
            notificationBuilder.setGroup("com.torlanex.android.GROUP_MAIN");

            updateSmallIcon(R.drawable.icon_notification);

            // Unlike the other two factories, this one leaves the builder in place, so consecutive
            // running updates reuse it along with the main-screen intent from createBaseBuilder.
            return notificationBuilder.build();
        }
    }

    /**
     * Creates a notification with given title and text.
     *
     * @param title   notification title
     * @param message notification message
     * @return Flat notification object
     */
    private Notification createTitledNotification(String title, String message, PendingIntent contentIntent) {
        synchronized (lock) {
            if (notificationBuilder == null) {
                notificationBuilder = createBaseBuilder();
            }
            // The builder is reused, so the pause and assistant buttons of a running notification
            // are cleared: they do not belong on the configure and preparing notifications.
            notificationBuilder.mActions.clear();

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            updateSmallIcon(R.drawable.icon_notification);

            // A null intent leaves the MainActivity intent from createBaseBuilder in place. The
            // builder is dropped after building, as in createStatusNotification, so an intent set
            // here never stays on the next protection notification.
            if (contentIntent != null) {
                notificationBuilder.setContentIntent(contentIntent);
            }

            Notification result = notificationBuilder.build();
            notificationBuilder = null;
            return result;
        }
    }

    /**
     * Checks that the system HTTP proxy points to the local proxy port and the network is connected.
     *
     * @return true if the local proxy is in use; false otherwise
     */
    private boolean isLocalProxyActive() {
        // The system proxy host must be loopback, its port property must equal the configured
        // port, and the network must be connected. NumberUtils.toInt returns 0 for a missing or
        // non-numeric port, which fails the comparison unless the configured port is 0.
        if (!StringUtils.equals("127.0.0.1", System.getProperty("http.proxyHost"))) {
            return false;
        }
        int proxyPort = preferences.getProxyPort();
        return NumberUtils.toInt(System.getProperty("http.proxyPort")) == proxyPort &&
                NetworkUtils.isNetworkConnected(context);
    }

    /**
     * Shows some toast message in the application UI thread.
     *
     * @param toastMessage Message to show
     */
    private void postToast(String toastMessage) {
        // On the main thread the toast is shown at once. From any other thread it is posted to
        // mainHandler, since a Toast needs a thread with a Looper.
        if (ThreadHelper.isMainThread()) {
            Toast toast = createToast(toastMessage, Toast.LENGTH_LONG);
            toast.show();
        } else {
            mainHandler.post(() -> showToastMessage(toastMessage, Toast.LENGTH_LONG));
        }
    }

    /**
     * Creates a builder for notification channel with specified channel id, titled and custom text.
     *
     * @param channelId The id of the channel for notification
     * @param title     The title of the notification
     * @param text      The main text of the notification
     * @return Returns a new Builder to build a flat notification from
     */
    private NotificationCompat.Builder createChannelBuilderWithIntent(String channelId, CharSequence title, CharSequence text, PendingIntent pendingIntent) {
        // A null PendingIntent leaves the notification without a tap action.
        NotificationCompat.Builder builder = createChannelBuilder(channelId, title, text);
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    /**
     * Struct class to identify certain notification.
     */
    final static class NotificationEntry {
        /**
         * Notification ID for this package while the entry lives in the cache.
         */
        public final int id;
        /**
         * Creation time in milliseconds; showFirewallNotification discards the entry two minutes
         * after it.
         */
        public final long timestamp;
        /**
         * Built on first show and reposted unchanged afterwards; written only under the
         * firewallNotifications lock.
         */
        public Notification notification;

        private NotificationEntry(int id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }
    }

    /**
     * Enum class contains metadata necessary to create notification channel in Android 8.0+.
     */
    enum NotificationChannelMeta {
        /**
         * The platform stores channels under the IDs "1" to "7". The final flag marks channels for
         * ongoing notices, which createNotificationChannels registers with low importance.
         */
        PROTECTION_CHANNEL("1", R.string.channelNameProtectionStatus, R.string.channelDescriptionProtectionStatus, true),
        LICENSE_STATUS_CHANNEL("2", R.string.channelNameLicenseStatus, R.string.channelDescriptionLicenseStatus, false),
        APPLICATION_UPDATE_CHANNEL("3", R.string.channelNameApplicationUpdate, R.string.channelDescriptionApplicationUpdate, false),
        OUTBOUND_PROXY_CHANNEL("4", R.string.channelNameOutboundProxy, R.string.channelDescriptionOutboundProxy, true),
        FIREWALL_CHANNEL("5", R.string.channelNameFirewall, R.string.channelDescriptionFirewall, false),
        OTHER_CHANNEL("6", R.string.channelNameOther, R.string.channelDescriptionOther, false),
        MEDIA_CHANNEL("7", R.string.channelNameMedia, R.string.channelDescriptionMedia, false);
        private final String channelId;
        private final int nameId;
        private final int descriptionId;
        private final boolean permanent;

        NotificationChannelMeta(String channelId, int nameId, int descriptionId, boolean permanent) {
            this.channelId = channelId;
            this.nameId = nameId;
            this.descriptionId = descriptionId;
            this.permanent = permanent;
        }

        final String getChannelId() {
            return channelId;
        }

        final int getDescriptionId() {
            return descriptionId;
        }

        final int getNameId() {
            return nameId;
        }

        final boolean isPermanent() {
            return permanent;
        }
    }
}
