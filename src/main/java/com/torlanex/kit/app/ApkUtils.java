package com.torlanex.kit.app;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the installed APK.
 */
public final class ApkUtils {

    private ApkUtils() {
    }

    /**
     * @return the size of the app's APK file in megabytes, with two decimals ("0.00" when the file
     * cannot be read)
     */
    public static String getApkSize(Context context) {
        long bytes = new File(context.getApplicationInfo().sourceDir).length();
        return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0));
    }
}
