package com.torlanex.android.filtering.commons;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Device model information and device-specific quirks.
 */
public final class DeviceName {

    /**
     * Makers whose firmware stops background services (the VPN) aggressively.
     */
    private static final List<String> BACKGROUND_KILLERS = Arrays.asList(
            "huawei", "honor", "xiaomi", "oneplus", "meizu", "oppo", "vivo", "realme", "asus");

    private DeviceName() {
    }

    /**
     * @return manufacturer, model, device and Android version for the log
     */
    public static String getDeviceInformation() {
        return String.format(Locale.ENGLISH, "%s %s (%s), Android %s (API %d)",
                Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * @return the model name with the manufacturer, e.g. "Google Pixel 7"
     */
    public static String getFriendlyDeviceName() {
        String manufacturer = StringUtils.capitalize(Build.MANUFACTURER);
        String model = Build.MODEL;
        if (StringUtils.startsWithIgnoreCase(model, manufacturer)) {
            return StringUtils.capitalize(model);
        }
        return manufacturer + " " + model;
    }

    /**
     * @return true on Fujitsu phones, whose VPN drops the excluded routes
     */
    public static boolean isProblematicForExcludedRoutesFujitsuModel() {
        return StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "FUJITSU");
    }

    /**
     * @return true on the FCNT-made arrows phones, which cannot use excluded routes at all
     */
    public static boolean isExtremelyProblematicForExcludedRoutesFujitsuModel() {
        return StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "FCNT");
    }

    /**
     * @return true on devices whose firmware kills background work unless the user allows it
     */
    public static boolean isProblematicDevice(Context context) {
        return BACKGROUND_KILLERS.contains(StringUtils.lowerCase(Build.MANUFACTURER, Locale.ENGLISH));
    }

    public static boolean isSamsung() {
        return StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "samsung");
    }
}
