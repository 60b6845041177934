/*
 * Starts Orbot by broadcast when the filtering configuration asks for Orbot integration, then
 * listens for Orbot's status broadcasts through a receiver registered for that one start. A
 * delayed callback on the main looper fires after 30 seconds and, unless an ON status has arrived
 * by then, shows a timeout notification and unregisters. An ON status sets the stopped flag and
 * unregisters, so the later callback does nothing. A reported SOCKS proxy that differs from the
 * configured host or port shows a conflict notification and disables the proxy controller. When
 * Orbot is absent, start only shows a not-installed notification.
 */
package com.torlanex.android.orbot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.proxy.ProxySettings;

/**
 * Starts orbot and registers its status changes.
 */
public class OrbotStarter extends OrbotStatusReceiver implements Runnable {

    private Context context;
    private ProxySettings proxySettings;
    private final Handler handler;
    /**
     * Set by onTorOn and read by run, so the timeout path is skipped once Orbot has reported ON.
     */
    private boolean stopped = false;

    private OrbotStarter(Context context, ProxySettings proxySettings) {
        this.context = context;
        this.proxySettings = proxySettings;
        // Bound to the main looper, so run executes on the main thread whichever thread called
        // start.
        handler = new Handler(Looper.getMainLooper());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent("org.torproject.android.intent.action.START");
        intent.setPackage("org.torproject.android");
        intent.putExtra("org.torproject.android.intent.extra.PACKAGE_NAME", context.getPackageName());
        return intent;
    }

    /**
     * Starts orbot with given {@code proxySettings}.
     *
     * @param context       application context.
     * @param configuration filtering configuration.
     */
    public static void start(Context context, FilteringConfiguration configuration) {
        if (configuration == null || !configuration.isOrbotIntegration()) {
            return;
        }

        OrbotStarter starter = new OrbotStarter(context, configuration.getSettings());
        boolean isInstalled = isPackageInstalled(starter.context, "org.torproject.android");
        if (isInstalled) {
            // The receiver is registered before the start broadcast goes out, so a status sent in
            // reply cannot come before the registration.
            starter.context.registerReceiver(starter, new IntentFilter("org.torproject.android.intent.action.STATUS"));
            // Arms the 30 000 ms start timeout; this object's run is the callback.
            starter.handler.postDelayed(starter, 30_000);
            Intent intent = createStartIntent(starter.context);
            starter.context.sendBroadcast(intent);
        } else {
            AppComponents.getInstance(starter.context).notificationService.showOrbotNotInstalled();
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent createInstallIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=org.torproject.android"));
        String packageName = null;
        // Takes the first activity for the market URI that belongs to either of the two listed
        // store packages.
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (TextUtils.equals(resolveInfo.activityInfo.packageName, "org.fdroid.fdroid") || TextUtils.equals(resolveInfo.activityInfo.packageName, "com.android.vending")) {
                packageName = resolveInfo.activityInfo.packageName;
                break;
            }
        }
        // With no matching store, the intent opens a web page instead and gets no target package.
        if (packageName == null) {
            intent.setData(Uri.parse("https://f-droid.org/repository/browse/?fdid=org.torproject.android"));
        } else {
            intent.setPackage(packageName);
        }
        return intent;
    }

    public static boolean isOrbotInstalled(Context context) {
        return isPackageInstalled(context, "org.torproject.android");
    }

    @Override
    public final void onTorOn() {
        stopped = true;
        context.unregisterReceiver(this);
    }

    @Override
    public final void onSocksProxyChanged(String host, int port) {
        // Any difference counts as a conflict: for example, a configured port of 9050 and a
        // reported port of 9150 disable the proxy even when the hosts match.
        if (!proxySettings.getProxyHost().equals(host) || proxySettings.getProxyPort() != port) {
            AppComponents components = AppComponents.getInstance(context);
            components.notificationService.showOrbotSettingsConflict();
            components.proxyController.setEnabled(false);
        }
    }

    /**
     * Called when orbot did not report being on within the start timeout.
     */
    @Override
    public void run() {
        // When stopped is still false, no ON status arrived within the 30 seconds.
        if (!stopped) {
            AppComponents.getInstance(context).notificationService.showOrbotStartTimeout();
            context.unregisterReceiver(this);
        }
    }
}
