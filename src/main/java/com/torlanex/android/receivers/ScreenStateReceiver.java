package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlanex.android.filtering.filter.FilteringSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the per-app rules whether the screen is on, since apps may be allowed to use the
 * network only while it is.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        LOG.info("Screen is {}", screenOn ? "on" : "off");
        FilteringSettings.getInstance().setScreenOn(screenOn);
    }
}
