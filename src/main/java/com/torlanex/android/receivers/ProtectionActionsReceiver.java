/*
 * Builds immutable pending broadcasts aimed at this app's package and dispatches them by action
 * string. The actions go to the protection service, the proxy controller, the log level
 * preference, or to the temporary allowlist followed by the app notification and a settings
 * reapply. Starting the protection first checks for VPN consent and falls back to opening the main
 * screen when consent is missing. ACTIONS lists every action string the dispatch in onReceive
 * recognises, so a new action needs an entry there, a constant and a branch.
 */
package com.torlanex.android.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.commons.LogLevel;
import com.torlanex.android.filtering.filter.TemporaryAllowlist;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.MainActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out the actions of the notifications' buttons: resume and pause the protection,
 * connect and disconnect the outbound proxy, turn slow logging off, pause filtering of one app.
 */
public class ProtectionActionsReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(ProtectionActionsReceiver.class);

    /**
     * These strings are both the intent actions of the pending intents and the keys onReceive
     * compares against, so each one must stay identical in both places.
     */
    private static final String START_PROTECTION = "com.torlanex.android.START_PROTECTION";
    private static final String PAUSE_PROTECTION = "com.torlanex.android.PAUSE_PROTECTION";
    private static final String CONNECT_OUTBOUND_PROXY = "com.torlanex.android.CONNECT_OUTBOUND_PROXY";
    private static final String DISCONNECT_OUTBOUND_PROXY = "com.torlanex.android.DISCONNECT_OUTBOUND_PROXY";
    private static final String DISABLE_SLOW_LOGGING = "com.torlanex.android.DISABLE_SLOW_LOGGING";
    private static final String PAUSE_APP_FILTERING = "com.torlanex.android.PAUSE_APP_FILTERING";
    /**
     * Read only for PAUSE_APP_FILTERING. For the other actions the intent carries no extras.
     */
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    /**
     * How long the firewall lets an app through after "Allow for now".
     */
    private static final long APP_PAUSE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * The actions this receiver handles.
     */
    public static final Collection<String> ACTIONS = Arrays.asList(START_PROTECTION, PAUSE_PROTECTION,
            CONNECT_OUTBOUND_PROXY, DISCONNECT_OUTBOUND_PROXY, DISABLE_SLOW_LOGGING, PAUSE_APP_FILTERING);

    /**
     * @return a pending broadcast of the given action to this receiver
     */
    public static PendingIntent createPendingIntent(Context context, String action) {
        // setPackage restricts delivery to this app. Using the action's hashCode as the request
        // code gives each action its own pending intent, and asking twice for the same action
        // returns the same one.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @return a pending broadcast that pauses the filtering of the given app
     */
    public static PendingIntent createPendingIntent(Context context, String packageName, int requestCode) {
        // Intents that differ only in extras count as the same pending intent, so the caller's
        // requestCode is what keeps one app's pending intent apart from another's.
        // FLAG_UPDATE_CURRENT replaces the package extra of an existing pending intent with the
        // same code.
        Intent intent = new Intent(PAUSE_APP_FILTERING).setPackage(context.getPackageName())
                .putExtra(EXTRA_PACKAGE_NAME, packageName);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOG.info("Received protection action {}", action);
        AppComponents components = AppComponents.getInstance(context);
        // VpnService.prepare returns a non-null intent while the user has not yet granted VPN
        // consent. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
        // context.
        if (START_PROTECTION.equals(action) && VpnService.prepare(context) != null) {
            // Without the VPN permission the launcher's switch asks for it
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (START_PROTECTION.equals(action)) {
            components.protectionService.start();
        } else if (PAUSE_PROTECTION.equals(action)) {
            // Records BUTTON as the reason, which keeps NetworkStateReceiver from resuming the
            // protection automatically when the network comes back.
            components.protectionService.pause(ProtectionService.PauseReason.BUTTON);
        } else if (CONNECT_OUTBOUND_PROXY.equals(action) || DISCONNECT_OUTBOUND_PROXY.equals(action)) {
            // Both actions share one branch: the argument is true only for CONNECT_OUTBOUND_PROXY,
            // so DISCONNECT_OUTBOUND_PROXY passes false.
            components.proxyController.setEnabled(CONNECT_OUTBOUND_PROXY.equals(action));
        } else if (DISABLE_SLOW_LOGGING.equals(action)) {
            // Stores the code of LogLevel.DEFAULT, replacing whatever slower level was set.
            components.preferencesService.setLogLevel(LogLevel.DEFAULT.getCode());
        } else if (PAUSE_APP_FILTERING.equals(action)) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            // The order matters: the package goes on the allowlist for 600,000 ms before its
            // notification is cancelled and the settings are reapplied, so the reapplied rules
            // already include the exemption.
            TemporaryAllowlist.getInstance().allow(packageName, APP_PAUSE_MILLIS);
            components.notificationService.cancelAppNotification(packageName);
            components.protectionService.applySettings();
        }
    }
}
