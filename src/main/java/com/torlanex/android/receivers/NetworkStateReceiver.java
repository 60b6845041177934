/*
 * Reacts to connectivity broadcasts by comparing the current connection with the protection
 * status. A started protection is paused on loss, and a protection paused for the network is
 * restarted when a connection returns. A connected, started protection instead refreshes the
 * private DNS notification for the new network. Every handled broadcast first pushes the current
 * Wi-Fi state into the shared filtering settings, whatever the protection status.
 */
package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.commons.NetworkUtils;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pauses the protection when the network goes away and resumes it when the network is back,
 * otherwise tells of the new network's private DNS while it runs; tells the per-app rules whether
 * the device is on Wi-Fi.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkStateReceiver.class);

    /**
     * Set once at construction. When false, the sticky broadcast replayed at registration is
     * dropped, so registering the receiver does not by itself pause, restart or notify.
     */
    private final boolean handleInitialSticky;

    /**
     * @param handleInitialSticky whether the sticky broadcast delivered at registration is handled
     */
    public NetworkStateReceiver(boolean handleInitialSticky) {
        this.handleInitialSticky = handleInitialSticky;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isInitialStickyBroadcast is true only for the replay of the last sticky broadcast
        // delivered during registration, not for later network changes.
        if (isInitialStickyBroadcast() && !handleInitialSticky) {
            return;
        }
        AppComponents components = AppComponents.getInstance(context);
        PreferencesService preferences = components.preferencesService;
        ProtectionService protectionService = components.protectionService;
        boolean connected = components.connectionService.isConnected();
        ProtectionService.ProtectionStatus status = protectionService.getProtectionStatus();
        LOG.info("Network state changed ({}): connected={}, protection {}", intent.getAction(), connected, status);
        // Runs before the branches and regardless of the status, so the per-app rules know the
        // network type even while the protection is paused or stopped.
        FilteringSettings.getInstance().setWifiConnected(isWifi(context));

        // The restart branch also requires the last pause reason to be NETWORK, so a protection
        // paused by the notification button stays paused when the network returns. The third
        // branch can only be reached when connected with the protection started.
        if (!connected && status == ProtectionService.ProtectionStatus.STARTED) {
            protectionService.pause(ProtectionService.PauseReason.NETWORK);
        } else if (connected && status == ProtectionService.ProtectionStatus.PAUSED
                && preferences.getLastPauseReason() == ProtectionService.PauseReason.NETWORK) {
            protectionService.start();
        } else if (status == ProtectionService.ProtectionStatus.STARTED) {
            components.notificationService.showPrivateDnsNotification(NetworkUtils.getActivePrivateDnsSettings(context));
        }
    }

    /**
     * False when the connectivity service is unavailable or there is no active network, so losing
     * the network reads as not Wi-Fi.
     */
    private static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
