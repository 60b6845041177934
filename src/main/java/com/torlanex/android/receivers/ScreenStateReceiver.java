package com.torlanex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlanex.android.AppComponents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the per-app rules again when the screen turns on or off, since apps may be allowed
 * to use the network only while the screen is on.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        LOG.info("Screen is {}", screenOn ? "on" : "off");
        AppComponents.getInstance(context).protectionService.applySettings();
    }
}
