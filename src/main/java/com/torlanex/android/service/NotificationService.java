package com.torlanex.android.service;

import android.app.Notification;
import android.graphics.Bitmap;

import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.dns.PrivateDnsSettings;
import com.torlanex.android.model.IgnoredEvent;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.NotificationIconType;
import com.torlanex.android.model.enums.ProtectionStatusNotification;

import java.util.Date;
import java.util.List;

/**
 * Tells the user things: notifications and toasts.
 */
public interface NotificationService {

    /** Stores the notification icon type and refreshes the status notification with it. */
    void setNotificationIconType(NotificationIconType type);

    NotificationIconType loadNotificationIconType();

    void cancelNotification(int notificationId);

    /** Cancels the firewall notification of a package, or all of them for null. */
    void cancelAppNotification(String packageName);

    /** Builds (does not post) the protection status notification; null when none is shown. */
    Notification getProtectionNotification(ProtectionStatusNotification protectionStatus, TrafficStats trafficStats);

    void showToastText(String text);

    void showToastResource(int text);

    /** Shows the string resource with "{0}" replaced by the number of entries. */
    void showToastWithCount(List<String> entries, int textId);

    void showVpnSetupError();

    void showProxySetupError();

    void showGenericError();

    void showExportLogSuccess(String logName);

    void showOpenFileError();

    void onIgnoredEvent(IgnoredEvent ignoredEvent);

    void showCriticalErrorNotification();

    void showAppConflictNotification(AppConflictService.AppConflictType conflict);

    /** Tells that an app's connection was blocked, with an action to pause filtering of it. */
    void showFirewallNotification(String packageName);

    void showUnknownCaNotification(String packageName, String domain);

    void showOrbotNotInstalled();

    void showOrbotSettingsConflict();

    void showOrbotStartTimeout();

    void showOutboundProxyDisconnected(FilteringConfiguration proxy);

    void showOutboundProxyNotification(boolean orbotStatus, FilteringConfiguration proxy);

    void dismissOutboundProxyNotifications();

    void showLicenseNotification(boolean trialLicense, Date expiredDate);

    void showPremiumExpiredNotification();

    void showUpdateAvailableNotification();

    void showIpv6ConflictNotification();

    void showUdpIpv6ConflictNotification();

    void cancelTransparentProxyNotification();

    void showPrivateDnsNotification(PrivateDnsSettings settings);

    void dismissPrivateDnsNotification();

    void showProblematicDeviceNotification();

    void showSlowLoggingNotification();

    /** @return the install day whose promo was shown, or -1 */
    int showPromoNotification(Date installDate);

    /** @return the id of the media notification */
    int showMediaNotification(String videoTitle, String channelName, Bitmap videoThumbnail, int color, boolean isPlaying);
}
