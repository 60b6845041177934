package com.torlanex.android.service;

/**
 * Turns the outbound proxy on and off.
 */
public class ProxyController {

    private final PreferencesService preferencesService;
    private final ProtectionService protectionService;

    public ProxyController(PreferencesService preferencesService, ProtectionService protectionService) {
        this.preferencesService = preferencesService;
        this.protectionService = protectionService;
    }

    /**
     * Stores the choice and restarts the running protection with it.
     */
    public void setEnabled(boolean enabled) {
        preferencesService.setOutboundProxyEnabled(enabled);
        protectionService.restartIfRunning();
    }
}
