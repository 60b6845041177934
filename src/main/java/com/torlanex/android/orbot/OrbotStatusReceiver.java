package com.torlanex.android.orbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will receive messages from Orbot about Tor's current status
 */
public class OrbotStatusReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(OrbotStatusReceiver.class);

    /**
     * Empty callbacks, so subclasses override only what they need.
     */
    public void onTorOn() {
    }

    public void onSocksProxyChanged(String host, int port) {
    }

    public void onTorOff() {
    }

    /**
     * Processes broadcast intent received from orbot and calls callbacks.
     * @param context application context.
     * @param intent  received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        LOG.info("Something received...");

        if (intent == null) {
            LOG.info("Received empty intent, exiting");
            return;
        }

        String proxyHost = intent.getStringExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST");
        // A missing port reads as 0. The proxy callback runs only when both a host and a positive
        // port are present.
        int proxyPort = intent.getIntExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 0);
        if (proxyHost != null && proxyPort > 0) {
            // Runs before the status is handled, so a proxy mismatch is checked even in an intent
            // that also reports ON.
            onSocksProxyChanged(proxyHost, proxyPort);
        }
        String status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
        LOG.info("Received status intent {}, intent = {}", status, intent.getExtras());

        // Statuses other than ON and OFF, and an intent without one, are ignored.
        if (status == null) {
            return;
        }
        switch (status) {
            case "ON":
                onTorOn();
                break;
            case "OFF":
                onTorOff();
                break;
        }
    }
}
