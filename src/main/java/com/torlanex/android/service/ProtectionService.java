package com.torlanex.android.service;

/**
 * Protection service. Minimal form: only the nested types the preferences need; the lead
 * completes it.
 */
public interface ProtectionService {

    /**
     * State of the protection.
     */
    enum ProtectionStatus {
        STOPPED,
        STARTING,
        STARTED,
        PAUSED
    }

    /**
     * Why the protection was paused.
     */
    enum PauseReason {
        BUTTON,
        NETWORK,
        VPN
    }
}
