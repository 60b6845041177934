package com.torlanex.android.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * State of the first-start onboarding: whether it is still to be completed (stored) and whether it
 * is on screen now (this process), plus the device-country test it is tailored by.
 */
public final class OnboardingState {

    private static final String PREFS_NAME = "onboarding";
    private static final String KEY_COMPLETED = "completed";

    private static volatile boolean running;

    private OnboardingState() {
    }

    /**
     * @return true until the onboarding has been completed once
     */
    public static boolean isEnabled(Context context) {
        return !prefs(context).getBoolean(KEY_COMPLETED, false);
    }

    /**
     * @return true while the onboarding is on screen
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * @return true while the onboarding is on screen (dialogs shown over it get a way out)
     */
    public static boolean isActive(Context context) {
        return running;
    }

    /**
     * Marks the onboarding as shown or ended; an ended onboarding is stored as completed.
     */
    public static void setRunning(Context context, boolean value) {
        running = value;
        if (!value) {
            prefs(context).edit().putBoolean(KEY_COMPLETED, true).apply();
        }
    }

    /**
     * @param country ISO 3166 country code, any case
     * @return true when the SIM, the network or else the locale says the device is in that country
     */
    public static boolean isCountry(Context context, String country) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephony == null ? null : telephony.getSimCountryIso();
        if (StringUtils.isEmpty(code) && telephony != null) {
            code = telephony.getNetworkCountryIso();
        }
        if (StringUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return StringUtils.equalsIgnoreCase(code, country);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
