package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.torlanex.android.AppComponents;

/**
 * Tells the battery monitor when the device enters or leaves power save mode.
 */
public class PowerModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            AppComponents.getInstance(context).batteryMonitor.setPowerSaveMode(powerManager.isPowerSaveMode());
        }
    }
}
