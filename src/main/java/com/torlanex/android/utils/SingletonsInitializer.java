package com.torlanex.android.utils;

import android.content.Context;
import android.os.PowerManager;

import com.torlanex.android.filtering.filter.FilteringSettings;

/**
 * Gives the app-wide singletons the state of the device they start with; the receivers keep it
 * up to date afterwards.
 */
public class SingletonsInitializer {

    public static void init(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        FilteringSettings.getInstance().setScreenOn(powerManager == null || powerManager.isInteractive());
    }
}
