/*
 * Builds the pending broadcasts behind the unknown-CA notification's buttons and handles them when
 * they fire. The action set when the intent is built decides the path: a domain is appended to the
 * user's HTTPS exclusion diff, while a whole package has HTTPS filtering disabled. The
 * notification id travels as an extra, so the receiver can then cancel that notification and ask
 * the protection service to apply the change.
 */
package com.torlanex.android.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlanex.android.AppComponents;
import com.torlanex.android.service.PreferencesService;

import com.torlanex.commons.util.DiffUtils;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excludes an app, or one domain of an app, from HTTPS filtering (the unknown-CA notification's
 * buttons), and cancels the notification that asked.
 */
public class ExclusionsReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(ExclusionsReceiver.class);

    private static final String EXCLUDE_HTTPS_DOMAIN = "com.torlanex.android.EXCLUDE_HTTPS_DOMAIN";
    private static final String EXCLUDE_HTTPS_PACKAGE = "com.torlanex.android.EXCLUDE_HTTPS_PACKAGE";
    private static final String EXTRA_PACKAGE_NAME = "package_name";
    private static final String EXTRA_DOMAIN = "domain";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * @return a pending broadcast that excludes the whole app from HTTPS filtering
     */
    public static PendingIntent createPendingIntent(Context context, String packageName, int notificationId, int requestCode) {
        // Passing a null domain selects the package action in the overload below.
        return createPendingIntent(context, packageName, null, notificationId, requestCode);
    }

    /**
     * @return a pending broadcast that excludes the domain, or the app when the domain is null
     */
    public static PendingIntent createPendingIntent(Context context, String packageName, String domain, int notificationId, int requestCode) {
        // The action carries the choice between domain and package. setPackage keeps the broadcast
        // inside this app, and the domain extra is written even when it is null.
        Intent intent = new Intent(domain == null ? EXCLUDE_HTTPS_PACKAGE : EXCLUDE_HTTPS_DOMAIN)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_DOMAIN, domain)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent that already
        // exists, so each button needs its own request code. FLAG_IMMUTABLE stops the holder from
        // changing them.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // The domain extra counts only with the domain action, so a package action always excludes
        // the whole app.
        String domain = EXCLUDE_HTTPS_DOMAIN.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_DOMAIN) : null;
        // With no package there is nothing to exclude, and the notification is left in place.
        if (StringUtils.isBlank(packageName)) {
            return;
        }
        LOG.info("Excluding {} {} from HTTPS filtering", packageName, domain == null ? "" : domain);

        AppComponents components = AppComponents.getInstance(context);
        PreferencesService preferences = components.preferencesService;
        if (domain != null) {
            // The user's HTTPS exclusions are kept as a diff against the default list
            String diff = StringUtils.defaultString(preferences.getUserSslWhiteListDiff());
            // The domain is turned into a diff fragment. The write is skipped when that fragment
            // is already in the stored diff, so tapping twice adds nothing.
            String added = DiffUtils.diffToString(Collections.singletonList(domain), null);
            if (!diff.contains(added)) {
                preferences.setHttpsWhitelist(diff + added);
            }
        } else {
            components.certificateService.disableHttpsFor(packageName);
        }
        // If the id extra is missing, 0 is cancelled.
        components.notificationService.cancelNotification(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
        // This runs after either exclusion so that the protection service applies the changed
        // settings.
        components.protectionService.applySettings();
    }
}
