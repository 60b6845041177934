package com.torlanex.android.service;

import com.torlanex.android.filtering.api.FilteringConfiguration;

import java.util.List;

/**
 * Turns the outbound proxy on and off.
 */
public class ProxyController {

    private final PreferencesService preferencesService;
    private final ProtectionService protectionService;
    private final NotificationService notifier;

    public ProxyController(PreferencesService preferencesService, ProtectionService protectionService, NotificationService notifier) {
        this.preferencesService = preferencesService;
        this.protectionService = protectionService;
        this.notifier = notifier;
    }

    /**
     * Stores the choice and restarts the running protection with it; a proxy turned off while
     * protection runs is told of with the disconnected notification.
     */
    public void setEnabled(boolean enabled) {
        boolean turnedOff = !enabled && preferencesService.isOutboundProxyEnabled();
        preferencesService.setOutboundProxyEnabled(enabled);
        protectionService.restartIfRunning();
        List<FilteringConfiguration> proxies = preferencesService.getOutboundProxyList();
        if (turnedOff && !proxies.isEmpty() && protectionService.getProtectionStatus() == ProtectionService.ProtectionStatus.STARTED) {
            notifier.showOutboundProxyDisconnected(proxies.get(0));
        }
    }
}
