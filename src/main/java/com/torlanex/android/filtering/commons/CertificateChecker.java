package com.torlanex.android.filtering.commons;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;

/**
 * Certificate trust of apps, and the name of this process.
 */
public final class CertificateChecker {

    private CertificateChecker() {
    }

    /**
     * @return true if the app trusts only the system certificate store by default (it targets
     * Android 7 or later), so a user-installed CA does not apply to it
     */
    public static boolean trustsOnlySystemCertificates(String packageName, Context context) {
        ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(context, packageName);
        return applicationInfo != null && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N;
    }

    /**
     * @return the name of the current process, or null if unknown
     */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
