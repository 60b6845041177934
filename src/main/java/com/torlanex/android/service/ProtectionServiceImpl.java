/*
 * Drives the local VPN protection through three stored states. Start, stop and pause act on
 * VpnController and then call setStatus, which stores the state and pause reason in the
 * preferences, shows or cancels the status notification and posts the change on the app event bus.
 * getProtectionStatus reads the stored state back, so it survives a process restart. The
 * state-changing methods are synchronized on the instance, so restart runs its stop-then-start
 * sequence without another call interleaving.
 */
package com.torlanex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.VpnService;

import com.event.bus.Subscribe;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.filtering.events.ConnectionRejectedEvent;
import com.torlanex.android.filtering.events.VpnServiceStatus;
import com.torlanex.android.filtering.events.VpnStatusEvent;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.VpnController;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.model.enums.ProtectionStatusNotification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the protection through the local VPN. The state is stored in the preferences (so that a
 * restarted process can restore it), posted as a ProtectionStatusChangedEvent and shown in the
 * status notification.
 */
public class ProtectionServiceImpl implements ProtectionService {

    private static final Logger LOG = LoggerFactory.getLogger(ProtectionServiceImpl.class);

    /**
     * Id of the protection status notification.
     */
    static final int STATUS_NOTIFICATION_ID = 1;

    private final Context context;
    private final PreferencesService preferencesService;
    private final NotificationServiceImpl notificationService;

    private final FilteringLogService filteringLogService;
    private final RuleService ruleService;

    public ProtectionServiceImpl(Context context, PreferencesService preferencesService, NotificationServiceImpl notificationService,
                                 FilteringLogService filteringLogService, RuleService ruleService) {
        this.context = context;
        this.preferencesService = preferencesService;
        this.notificationService = notificationService;
        this.filteringLogService = filteringLogService;
        this.ruleService = ruleService;
        // Registration is on the filtering layer's bus, not the app bus that setStatus posts to;
        // it is what routes VpnStatusEvent and ConnectionRejectedEvent to the handlers below.
        com.torlanex.android.filtering.events.EventBus.getInstance().register(this);
    }

    /**
     * The VPN was taken over by another one, or could not be set up.
     */
    @Subscribe
    public void onVpnStatus(VpnStatusEvent event) {
        // A revoke only pauses a running protection, so a user's stop is not turned into a pause.
        // An ERROR stops it whatever the current state and cancels the status notification before
        // the setup error is shown.
        if (event.status == VpnServiceStatus.REVOKED && getProtectionStatus() == ProtectionStatus.STARTED) {
            pause(PauseReason.VPN);
        } else if (event.status == VpnServiceStatus.ERROR) {
            LOG.warn("The VPN could not be set up", event.error);
            setStatus(ProtectionStatus.STOPPED, null, null);
            notificationService.showVpnSetupError();
        }
    }

    /**
     * The firewall refused a connection of an app: notified when the app's rules ask for it.
     */
    @Subscribe
    public void onConnectionRejected(ConnectionRejectedEvent event) {
        // The app's rules are looked up on each rejected connection.
        if (ruleService.getAppRules(context, event.packageName).isShowFirewallNotifications()) {
            notificationService.showFirewallNotification(event.packageName);
        }
    }

    @Override
    public synchronized void start() {
        // A non-null result means the user has not yet consented to the VPN; nothing is started
        // and the stored state is left unchanged, only the notification is shown.
        if (VpnService.prepare(context) != null) {
            LOG.info("The VPN permission is not granted, protection cannot start");
            showStatusNotification(ProtectionStatusNotification.VPN_PERMISSION_NEEDED);
            return;
        }
        LOG.info("Starting protection");
        filteringLogService.start();
        VpnController.start(context, preferencesService);
        setStatus(ProtectionStatus.STARTED, null, ProtectionStatusNotification.PROTECTION_STARTED);
        notificationService.showPrivateDnsNotification(NetworkUtils.getActivePrivateDnsSettings(context));
        if (preferencesService.isOutboundProxyEnabled() && preferencesService.isOutboundProxyNotification()) {
            List<FilteringConfiguration> proxies = preferencesService.getOutboundProxyList();
            // Only the first configured proxy is passed to the notification; an empty list passes
            // null.
            notificationService.showOutboundProxyNotification(true, proxies.isEmpty() ? null : proxies.get(0));
        }
    }

    @Override
    public synchronized void stop() {
        LOG.info("Stopping protection");
        VpnController.stop(context);
        filteringLogService.stop();
        setStatus(ProtectionStatus.STOPPED, null, null);
        notificationService.dismissOutboundProxyNotifications();
    }

    @Override
    public synchronized void pause(PauseReason reason) {
        LOG.info("Pausing protection: {}", reason);
        // Unlike stop, pause leaves filteringLogService running and keeps the outbound proxy
        // notifications.
        VpnController.stop(context);
        setStatus(ProtectionStatus.PAUSED, reason, toNotification(reason));
    }

    private static ProtectionStatusNotification toNotification(PauseReason reason) {
        if (reason == PauseReason.NETWORK) {
            return ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_NETWORK;
        }
        // Any other reason, including a null one read back from the preferences, maps to the
        // button notification.
        return reason == PauseReason.VPN ? ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_VPN
                : ProtectionStatusNotification.PROTECTION_PAUSED_DUE_TO_BUTTON;
    }

    @Override
    public synchronized void restart() {
        // If the VPN permission has been withdrawn, stop succeeds and start returns early, leaving
        // the state STOPPED with the permission notification shown.
        stop();
        start();
    }

    @Override
    public synchronized void restartIfRunning() {
        // A paused protection is not restarted; changed settings take effect at its next start.
        if (getProtectionStatus() == ProtectionStatus.STARTED) {
            restart();
        }
    }

    @Override
    public void applySettings() {
        restartIfRunning();
    }

    @Override
    public void refreshNotification() {
        // In the STOPPED state nothing is shown and nothing is cancelled.
        switch (getProtectionStatus()) {
            case STARTED:
                showStatusNotification(ProtectionStatusNotification.PROTECTION_STARTED);
                break;
            case PAUSED:
                showStatusNotification(toNotification(preferencesService.getLastPauseReason()));
                break;
            default:
        }
    }

    @Override
    public ProtectionStatus getProtectionStatus() {
        ProtectionStatus status = preferencesService.getProtectionStatus();
        // With no stored state, for example before the first start, the protection counts as
        // STOPPED.
        return status == null ? ProtectionStatus.STOPPED : status;
    }

    private void setStatus(ProtectionStatus status, PauseReason reason, ProtectionStatusNotification notification) {
        preferencesService.setLastProtectionStatus(status);
        // The reason is written even when null, so a start or stop clears the reason of an earlier
        // pause.
        preferencesService.setLastPauseReason(reason);
        if (notification == null) {
            getNotificationManager().cancel(STATUS_NOTIFICATION_ID);
        } else {
            showStatusNotification(notification);
        }
        EventBus.getInstance().postProtectionStatusChanged(status, reason);
    }

    private void showStatusNotification(ProtectionStatusNotification status) {
        Notification notification = notificationService.getProtectionNotification(status, null);
        // A null notification leaves whatever is already shown under the id untouched.
        if (notification != null) {
            getNotificationManager().notify(STATUS_NOTIFICATION_ID, notification);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
