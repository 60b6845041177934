package com.torlanex.android.filtering.commons;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Networks and apps that need special handling by the VPN.
 */
public final class NetworkQuirks {

    /**
     * Orbot: when it is the outbound proxy, its own connections must not go into it.
     */
    private static final String ORBOT_PACKAGE = "org.torproject.android";

    private NetworkQuirks() {
    }

    /**
     * @return true if the app's connections must not go through the outbound proxy
     */
    public static boolean shouldBypassProxy(String appName) {
        return ORBOT_PACKAGE.equals(appName);
    }

    /**
     * @return true on the Maxima Telecom public Wi-Fi (SSID "MT_FREE"), whose portal breaks with
     * the computed routes
     */
    public static boolean isMaximaTelecomNetwork(Context context) {
        return StringUtils.equalsIgnoreCase(getWifiName(context), "MT_FREE");
    }

    /**
     * @return true on a dom.ru Wi-Fi network (SSID containing "dom.ru")
     */
    public static boolean isDomRuNetwork(Context context) {
        return StringUtils.containsIgnoreCase(getWifiName(context), "dom.ru");
    }

    private static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : StringUtils.strip(wifiInfo.getSSID(), "\"");
    }
}
