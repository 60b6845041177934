package com.torlanex.android.filtering.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.commons.PackageUtils;
import com.torlanex.android.orbot.OrbotStarter;
import com.torlanex.android.service.FilterGroupService;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionStatusProvider;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.corelibs.proxy.RuleTypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Starts and stops the local VPN with the configuration computed from the stored settings.
 */
public final class VpnController {

    private VpnController() {
    }

    /**
     * Starts the VPN, and Orbot first when the outbound proxy is Orbot's.
     */
    public static void start(Context context, PreferencesService preferences) {
        ProtectionStatusProvider lowLevel = AppComponents.getInstance(context).statusProvider;
        NetworkConfiguration networkConfiguration = createNetworkConfiguration(preferences);
        // The apps the low-level settings exclude from the VPN, those that are installed
        for (String packageName : TextUtils2.split(lowLevel.getString("pref.excluded.packages"), "\n", true)) {
            ApplicationInfo info = PackageUtils.getApplicationInfo(context, packageName);
            if (info != null) {
                networkConfiguration.excludedApps.uidsByPackage.put(packageName, info.uid);
            }
        }
        OrbotStarter.start(context, networkConfiguration.outboundProxy);
        VpnConfiguration vpnConfiguration = createVpnConfiguration(preferences);
        vpnConfiguration.excludedIpv4Routes = lowLevel.getString("pref.ipv4.routes.excluded");
        LocalVpnService.startVpn(context, vpnConfiguration, networkConfiguration);
    }

    public static void stop(Context context) {
        LocalVpnService.stopVpn(context);
    }

    /**
     * The VPN takes the user's $network rules to the TCP/IP stack's connection filter.
     */
    static VpnConfiguration createVpnConfiguration(PreferencesService preferences) {
        VpnConfiguration configuration = new VpnConfiguration();
        List<String> networkRules = new ArrayList<>();
        if (preferences.isUserFilterEnabled()) {
            for (String rule : TextUtils2.split(preferences.getUserRules(), "\n", true)) {
                if (RuleTypes.isConnectionRule(rule)) {
                    networkRules.add(rule);
                }
            }
        }
        configuration.networkRules.put(FilterGroupService.USER_FILTER_ID, networkRules);
        return configuration;
    }

    /**
     * DNS traffic goes into the VPN when DNS filtering is on; the traffic leaves through the
     * first outbound proxy of the list when the outbound proxy is on.
     */
    static NetworkConfiguration createNetworkConfiguration(PreferencesService preferences) {
        NetworkConfiguration configuration = new NetworkConfiguration();
        configuration.interceptDns = preferences.isDnsFilteringEnabled();
        List<FilteringConfiguration> proxies = preferences.getOutboundProxyList();
        if (preferences.isOutboundProxyEnabled() && CollectionUtils.isNotEmpty(proxies)) {
            configuration.outboundProxy = proxies.get(0);
        }
        return configuration;
    }
}
