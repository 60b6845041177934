package com.torlanex.android.model.enums;

/**
 * The states the protection status notification shows.
 */
public enum ProtectionStatusNotification {
    APP_NOT_CONFIGURED,
    VPN_PERMISSION_NEEDED,
    PROTECTION_PREPARING,
    PROTECTION_PAUSED_DUE_TO_NETWORK,
    PROTECTION_PAUSED_DUE_TO_VPN,
    PROTECTION_PAUSED_DUE_TO_BUTTON,
    PROTECTION_STARTED
}
