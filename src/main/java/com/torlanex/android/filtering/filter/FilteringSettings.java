package com.torlanex.android.filtering.filter;

import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.corelibs.proxy.ConnectionInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The per-app rules as the VPN applies them: which apps are filtered and when an app may connect
 * (its firewall rules for Wi-Fi / mobile data with the screen on or off).
 */
public final class FilteringSettings {

    private static final Logger logger = LoggerFactory.getLogger(FilteringSettings.class);

    private static final FilteringSettings instance = new FilteringSettings();

    private volatile Map<String, AppRules> rulesByPackage = new HashMap<>();
    private volatile boolean wifiConnected = true;
    private volatile boolean screenOn = true;

    private FilteringSettings() {
    }

    public static FilteringSettings getInstance() {
        return instance;
    }

    /**
     * Replaces the per-app rules. Apps without rules are filtered and may always connect, except
     * the default excluded packages, which are not filtered.
     */
    public void setAppRules(Collection<AppRules> appRules) {
        Map<String, AppRules> rules = new HashMap<>();
        for (AppRules rule : appRules) {
            rules.put(rule.getPackageName(), rule);
        }
        rulesByPackage = rules;
        logger.info("Applied the rules of {} apps", rules.size());
    }

    /**
     * Sets whether the device is on Wi-Fi (otherwise on mobile data).
     */
    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    /**
     * Sets whether the screen is on.
     */
    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }

    /**
     * @return false if the firewall rules of the connection's app forbid it on the current
     * network and screen state (unless the app is temporarily allowed)
     */
    public boolean isConnectionAllowed(ConnectionInfo connectionInfo) {
        String packageName = ConnectionPackageResolver.getPackageName(connectionInfo);
        AppRules rules = rulesByPackage.get(packageName);
        if (rules == null || TemporaryAllowlist.getInstance().isTemporarilyAllowed(packageName)) {
            return true;
        }
        if (wifiConnected) {
            return rules.isWifi() && (screenOn || rules.isWifiScreenOff());
        }
        return rules.isMobileData() && (screenOn || rules.isMobileDataScreenOff());
    }

    /**
     * @return true if the connection's app has ad blocking on
     */
    public boolean isConnectionFiltered(ConnectionInfo connectionInfo) {
        String packageName = ConnectionPackageResolver.getPackageName(connectionInfo);
        AppRules rules = rulesByPackage.get(packageName);
        if (rules == null) {
            return isPackageFiltered(packageName);
        }
        return rules.isTrafficFiltering() && rules.isAdBlocking();
    }

    /**
     * @return true if the app's traffic goes through the VPN's filtering
     */
    public boolean isPackageFiltered(String packageName) {
        AppRules rules = rulesByPackage.get(packageName);
        if (rules == null) {
            return !FilteringPackageUtils.isExcludedPackage(packageName);
        }
        return rules.isTrafficFiltering();
    }
}
