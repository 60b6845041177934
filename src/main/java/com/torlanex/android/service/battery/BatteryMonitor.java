package com.torlanex.android.service.battery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps what the battery use of the app depends on: whether one of its screens is visible and
 * whether the device saves power.
 */
public class BatteryMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(BatteryMonitor.class);

    private volatile boolean activityVisible;
    private volatile boolean powerSaveMode;

    /**
     * Called by every screen when it is shown or hidden.
     */
    public void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    /**
     * Called when the device enters or leaves power save mode.
     */
    public void setPowerSaveMode(boolean enabled) {
        LOG.info("Power save mode is {}", enabled ? "on" : "off");
        powerSaveMode = enabled;
    }
}
