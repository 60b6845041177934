/*
 * Mutable, serializable bean holding one app's settings; FilteringSettings.setAppRules indexes
 * instances by package name, and its checks read these flags to decide whether the app is filtered
 * and may connect.
 */
package com.torlanex.android.filtering.filter;

import java.io.Serializable;

/**
 * Per-app rules: whether its traffic is filtered, its ads blocked, its HTTPS filtered, and on
 * which networks (and with the screen off) it may connect at all.
 */
public class AppRules implements Serializable {

    /**
     * A fixed value lets serialized instances still be read after compatible field changes;
     * changing it makes earlier serialized copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String packageName;
    /**
     * Every flag starts true, so a fresh instance filters the app and allows it on any network and
     * screen state.
     */
    private boolean trafficFiltering = true;
    /**
     * FilteringSettings.isConnectionFiltered requires both this and trafficFiltering, while
     * isPackageFiltered reads only trafficFiltering.
     */
    private boolean adBlocking = true;
    private boolean httpsFiltering = true;
    /**
     * isConnectionAllowed pairs wifi with wifiScreenOff, or mobileData with mobileDataScreenOff,
     * depending on the current network; for example, wifi=true with wifiScreenOff=false blocks on
     * Wi-Fi only while the screen is off.
     */
    private boolean wifi = true;
    private boolean mobileData = true;
    private boolean wifiScreenOff = true;
    private boolean mobileDataScreenOff = true;
    private boolean showFirewallNotifications = true;

    /**
     * Leaves packageName null, so setAppRules would key this instance under null.
     */
    public AppRules() {
    }

    public AppRules(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isTrafficFiltering() {
        return trafficFiltering;
    }

    public void setTrafficFiltering(boolean trafficFiltering) {
        this.trafficFiltering = trafficFiltering;
    }

    public boolean isAdBlocking() {
        return adBlocking;
    }

    public void setAdBlocking(boolean adBlocking) {
        this.adBlocking = adBlocking;
    }

    public boolean isHttpsFiltering() {
        return httpsFiltering;
    }

    public void setHttpsFiltering(boolean httpsFiltering) {
        this.httpsFiltering = httpsFiltering;
    }

    public boolean isWifi() {
        return wifi;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public boolean isMobileData() {
        return mobileData;
    }

    public void setMobileData(boolean mobileData) {
        this.mobileData = mobileData;
    }

    public boolean isWifiScreenOff() {
        return wifiScreenOff;
    }

    public void setWifiScreenOff(boolean wifiScreenOff) {
        this.wifiScreenOff = wifiScreenOff;
    }

    public boolean isMobileDataScreenOff() {
        return mobileDataScreenOff;
    }

    public void setMobileDataScreenOff(boolean mobileDataScreenOff) {
        this.mobileDataScreenOff = mobileDataScreenOff;
    }

    public boolean isShowFirewallNotifications() {
        return showFirewallNotifications;
    }

    public void setShowFirewallNotifications(boolean showFirewallNotifications) {
        this.showFirewallNotifications = showFirewallNotifications;
    }
}
