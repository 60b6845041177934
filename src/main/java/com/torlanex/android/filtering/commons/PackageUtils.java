package com.torlanex.android.filtering.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torlanex.android.filtering.filter.FilteredUids;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackageUtils {
    private static final Logger logger = LoggerFactory.getLogger(PackageUtils.class);
    private static List<PackageInfo> installedPackages = null;
    private static List<PackageInfo> filteredPackages = null;
    /**
     * Guards both package caches; the same list instances are handed to every caller.
     */
    private static final Object lock = new Object();

    /**
     * Returns package info for the current application
     * @param context context
     * @return package info
     */
    public static PackageInfo getCurrentPackageInfo(Context context) {
        return getPackageInfo(context, context.getPackageName());
    }

    /**
     * Returns package info
     * @param context     context
     * @param packageName package name
     * @return package info
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 load no extra details. Any Throwable, not only a missing package, results in
            // null.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            logger.warn("Error getting package info", e);
            return null;
        }
    }

    /**
     * Returns package infos for the specific uid
     *
     * @param context     context
     * @param uid         UID
     * @return package infos
     */
    public static List<PackageInfo> getPackageInfosForUid(Context context, int uid) {
        PackageManager packageManager = context.getPackageManager();
        // Null here, e.g. for an unknown uid, yields an empty list.
        String[] packagesForUid = packageManager.getPackagesForUid(uid);

        List<PackageInfo> packages = new ArrayList<>();

        if (packagesForUid == null) {
            return packages;
        }

        // A uid shared by several packages contributes one entry per package; a package that
        // cannot be found is skipped with a warning.
        for (String packageName : packagesForUid) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
                packages.add(packageInfo);
            } catch (PackageManager.NameNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.warn("Cannot find package info for the installed package: {}\n", packageName, e);
                } else {
                    logger.warn("Cannot find package info for the installed package: {}", packageName);
                }
            }
        }
        return packages;
    }

    /**
     * Returns {@link ApplicationInfo} info
     * @param context     context
     * @param packageName package
     * @return application info
     */
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Any Throwable results in null and a warning without the exception.
            return packageManager.getApplicationInfo(packageName, 0);
        } catch (Throwable e) {
            logger.warn("Error getting application info for the {} package. Likely, it hasn't been installed", packageName);
            return null;
        }
    }

    /**
     * Returns list of installed packages on the device
     * @param context             application context
     * @return list of packages
     */
    public static List<PackageInfo> getInstalledPackages(Context context) {
        synchronized (lock) {
            // Loaded once with permissions and meta-data; later calls return the cached list until
            // refreshInstalledPackages replaces it.
            if (installedPackages == null) {
                installedPackages = context.getPackageManager().getInstalledPackages(
                        PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_META_DATA);
            }
            return installedPackages;
        }
    }

    /**
     * Returns list of filtered packages on the device
     *
     * @param context application context
     * @return list of packages
     */
    public static List<PackageInfo> getFilteredPackages(Context context) {
        synchronized (lock) {
            // Built once from the uids FilteredUids reports on the first call. Nothing in this
            // class resets it, so later uid changes are not reflected.
            if (filteredPackages == null) {
                filteredPackages = new ArrayList<>();
                for (Integer uid : FilteredUids.getUids()) {
                    List<PackageInfo> packageInfos = getPackageInfosForUid(context, uid);
                    filteredPackages.addAll(packageInfos);
                }
            }
            return filteredPackages;
        }
    }

    /**
     * Updates the cached list of installed packages
     * @param context             application context
     */
    public static void refreshInstalledPackages(Context context) {
        // Reloads only a list that was already loaded; otherwise the next getInstalledPackages
        // call loads it lazily.
        synchronized (lock) {
            if (installedPackages != null) {
                installedPackages = context.getPackageManager().getInstalledPackages(
                        PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_META_DATA);
            }
        }
    }
}
