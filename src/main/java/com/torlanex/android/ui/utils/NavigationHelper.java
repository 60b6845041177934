package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.torlanex.android.AppComponents;
import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.ui.FinActivity;
import com.torlanex.android.ui.MainActivity;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for application navigation.
 */
public class NavigationHelper {

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NavigationHelper.class);

    /**
     * @return Returns Intent for opening Wireless Settings.
     */
    public static Intent wirelessSettingsIntent() {
        // setFlags replaces any flags already on the intent, so this intent carries only
        // CLEAR_TOP. Callers that need more flags must add them afterwards with addFlags.
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Opens the default URL in a custom tab.
     *
     * @param activity Activity.
     */
    public static void launchDefaultActivity(final Activity activity) {
        // Passes newTask as false, so the default page stays in the back stack like any other
        // opened URL.
        openUrlInCustomTab(activity, AppCore.getInstance().getDefaultUrl(), false);
    }

    /**
     * Starts the specified activity.
     *
     * @param activity      Activity.
     * @param activityClass Activity class.
     */
    public static void launchActivity(final Activity activity, final Class activityClass) {
        launchActivityWithOptions(activity, activityClass, null, null);
    }

    /**
     * Start activity with data uri.
     *
     * @param activity Activity.
     * @param targetActivityClass Target activity class.
     * @param data Uri data.
     */
    public static void launchActivityWithUri(final Activity activity, final Class targetActivityClass, final Uri data) {
        launchActivityWithOptions(activity, targetActivityClass, null, data);
    }

    /**
     * Starts an activity with the specified bundle.
     *
     * @param activity      Activity.
     * @param activityClass Activity class.
     * @param bundle        Activity bundle.
     */
    public static void launchActivityWithExtras(final Activity activity, final Class activityClass, final Bundle bundle) {
        launchActivityWithOptions(activity, activityClass, bundle, null);
    }

    /**
     * Starts an activity with the specified options.
     *
     * @param activity      Activity.
     * @param activityClass Activity class.
     * @param bundle        Activity bundle
     * @param data          Intent data.
     */
    private static void launchActivityWithOptions(final Activity activity, final Class activityClass,
                                                  final Bundle bundle, final Uri data) {
        // A null activity makes every launchActivity* overload a silent no-op. activityClass
        // itself is not checked.
        if (activity == null) {
            return;
        }
        // The application context is used only to name the target component. The launch still goes
        // through the activity, so no NEW_TASK flag is needed.
        final Intent intent = new Intent(activity.getApplicationContext(), activityClass);
        // REORDER_TO_FRONT brings an existing instance of the target to the top instead of
        // stacking a new one. setFlags also discards any flags set earlier on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (data != null) {
            intent.setData(data);
        }
        activity.startActivity(intent);
        // The transition override has to follow startActivity directly, or the default animation
        // is used.
        applyFadeTransition(activity);
    }

    /**
     * Opens the VPN application, if it is installed.
     *
     * @param context Context.
     */
    public static void openVpnApp(final Context context) {
        // Only ActivityNotFoundException is caught. If the package is not installed,
        // getLaunchIntentForPackage returns null and nothing happens at all.
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.torlanex.vpn");
            if (intent != null) {
                // NEW_TASK is required because context may be a non-Activity context, such as a
                // service or the application.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            logger.warn("No Activity found for Example VPN");
            AppComponents.getInstance(context).notificationService.showGenericError();
        }
    }

    /**
     * Launch web browser activity with url.
     *
     * @param context Context.
     * @param url     Url.
     */
    public static void openUrl(final Context context, final String url) {
        openUrlInCustomTab(context, url, false);
    }

    /**
     * Any failure while building or launching the tab is caught, logged with the URL and reported
     * through notifyLaunchFailed, so callers never see an exception. Passing newTask as true only
     * adds NO_HISTORY.
     */
    private static void openUrlInCustomTab(final Context context, final String url, final boolean newTask) {
        try {
            Uri uriUrl = Uri.parse(url);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ViewHelper.resolveColorAttribute(context, R.attr.colorPrimaryDark));
            builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.white));
            CustomTabsIntent customTabsIntent = builder.build();
            // From Android P on, starting an activity from a non-Activity context without NEW_TASK
            // throws. Activity contexts, and older releases, get CLEAR_TOP instead.
            if (CompatibilityChecks.isAndroidPOrNewer()
                    && !(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (newTask) {
                // NO_HISTORY drops the tab from the back stack once the user leaves it. Which task
                // it opens in is still decided by the branch above.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            customTabsIntent.launchUrl(context, uriUrl);
        } catch (Exception ex) {
            logger.error("Error while launching an URL: {}", url, ex);
            AppComponents.getInstance(context).notificationService.showGenericError();
        }
    }

    /**
     * Starts FinActivity and finishes the current activity.
     *
     * @param activity Activity.
     */
    public static void openFinActivity(final Activity activity) {
        // activity must not be null; there is no guard here.
        final Intent intent = new Intent(activity, FinActivity.class);
        // If FinActivity is already in the task, the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Finishing after the start call removes the caller from the back stack, so Back does not
        // return to it.
        activity.finish();
    }

    /**
     * Launches Internet Connectivity Panel.
     *
     * @param context Context.
     */
    public static void openInternetConnectivityPanel(final Context context) {
        // Settings panels exist only from Android Q (API 29). On older releases this call does
        // nothing.
        if (!CompatibilityChecks.isAndroidQOrNewer()) {
            return;
        }

        final Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        context.startActivity(intent);
    }


    /**
     * Opens a web page that is not kept in the history stack.
     *
     * @param context Activity.
     * @param url Page address url.
     */
    public static void openUrlInNewTask(final Context context, final String url) {
        openUrlInCustomTab(context, url, true);
    }

    /**
     * Starts the main activity.
     *
     * @param activity Activity.
     */
    public static void openMainActivity(final Activity activity) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Open device security settings.
     *
     * @param context Context.
     */
    public static void openSecuritySettings(final Context context) {
        try {
            final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            // NEW_TASK lets any Context open the screen, not just an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            logger.warn("No Activity found for ACTION_SECURITY_SETTINGS");
            AppComponents.getInstance(context).notificationService.showGenericError();
        }
    }

    /**
     * Open notification settings.
     *
     * @param context   Context.
     * @param channelId Channel id.
     */
    public static void openNotificationSettings(final Context context, final String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // App notification settings are available since API 26 (Android O).
            return;
        }

        if (context == null) {
            return;
        }

        try {
            final Intent intent = new Intent();
            // A non-null channelId opens that channel's page. null opens the app-wide notification
            // page instead.
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }

            // Both actions read this extra to decide which app's settings to show.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            if (channelId == null) {
                logger.warn("No Activity found for ACTION_APP_NOTIFICATION_SETTINGS");
            } else {
                logger.warn("No Activity found for ACTION_CHANNEL_NOTIFICATION_SETTINGS");
            }
            AppComponents.getInstance(context).notificationService.showGenericError();
        }
    }

    /**
     * Restarts activity.
     *
     * @param activity Activity.
     */
    public static void restartActivity(final Activity activity) {
        if (activity != null) {
            // The intent is copied before finish, so the new instance gets the same action, data
            // and extras as the old one.
            final Intent intent = new Intent(activity.getIntent());
            activity.finish();
            // One override applies to the finish and the other to the start, so both halves of the
            // restart use the fade animations.
            activity.overridePendingTransition(R.anim.keep_calm, R.anim.fade_in);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.keep_calm);
        }
    }

    /**
     * Open application notification settings.
     *
     * @param context Context.
     */
    public static void openAppNotificationSettings(final Context context) {
        openNotificationSettings(context, null);
    }

    /**
     * Launches MainActivity.
     * Activities above it in the task are cleared.
     *
     * @param activity Activity.
     */
    public static void returnToMainActivity(final Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        applyFadeTransition(activity);
    }

    /**
     * Open wireless settings.
     *
     * @param context Context.
     */
    public static void openWirelessSettings(Context context) {
        context.startActivity(wirelessSettingsIntent());
    }

    /**
     * fade_in animates the entering activity and keep_calm the exiting one. Call this right after
     * startActivity.
     */
    private static void applyFadeTransition(final Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.keep_calm);
    }
}
