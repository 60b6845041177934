package com.torlanex.android.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

/**
 * Reads names, version and install date of installed packages.
 */
public class AppNameUtils {

    private static final Logger LOG = LoggerFactory.getLogger(AppNameUtils.class);

    /**
     * @return the version name of this app, or an empty string when unknown
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * @return the label of the package, or the package name itself when it is not installed
     */
    public static String getAppName(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(info);
            return label == null ? packageName : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * @return when this app was first installed, or null when unknown
     */
    public static Date getInstallDate(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? null : new Date(info.firstInstallTime);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("Package {} not found", packageName);
            return null;
        }
    }
}
