package com.torlanex.kit.compatibility;

import android.os.Build;

/**
 * Android release checks, each from {@link Build.VERSION#SDK_INT}.
 */
public final class CompatibilityChecks {

    private CompatibilityChecks() {
    }

    /** Lollipop (API 21) or newer. */
    public static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Lollipop itself: API 21 or 22. */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Nougat (API 24) or newer. */
    public static boolean isNougatOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Pie (API 28) or newer. */
    public static boolean isAndroidPOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Android 10 (API 29) or newer. */
    public static boolean isAndroidQOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Nougat (API 24) connectivity changes reach only receivers registered at run time, not
     * those declared in the manifest.
     */
    public static boolean isNetworkReceiverRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** {@code PowerManager.ACTION_POWER_SAVE_MODE_CHANGED} exists from Lollipop (API 21). */
    public static boolean isPowerSaveModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The system-wide dark theme exists from Android 10 (API 29). */
    public static boolean isSystemThemeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** {@code VpnService.Builder.setUnderlyingNetworks} exists from API 22. */
    public static boolean supportsUnderlyingNetworks() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** {@code VpnService.Builder.setMetered} exists from API 29. */
    public static boolean supportsMeteredFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** {@code UserManager.supportsMultipleUsers} exists from API 17. */
    public static boolean supportsMultipleUsersCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** Private DNS ({@code LinkProperties.isPrivateDnsActive}) exists from Pie (API 28). */
    public static boolean supportsPrivateDns() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** {@code ConnectivityManager.getActiveNetwork} exists from Marshmallow (API 23). */
    public static boolean supportsActiveNetwork() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Notification channels exist from Oreo (API 26). */
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Opportunistic private DNS is warned about on Pie (API 28), the first release with private
     * DNS, only.
     */
    public static boolean shouldWarnAboutOpportunisticDns() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    /**
     * Up to API 25 an override configuration replaces the whole base configuration instead of
     * being applied over it.
     */
    public static boolean supportsConfigurationOverride() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    /** {@code View.setOnScrollChangeListener} exists from Marshmallow (API 23). */
    public static boolean supportsScrollElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Autofill hints exist from Oreo (API 26). */
    public static boolean isAutofillSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
