package com.torlanex.android.model.enums;

/**
 * Application update channel.
 */
public enum UpdateChannel {
    RELEASE,
    BETA,
    NIGHTLY
}
