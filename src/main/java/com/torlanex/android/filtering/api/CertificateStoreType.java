package com.torlanex.android.filtering.api;

/**
 * Where the app's HTTPS filtering CA certificate is installed.
 */
public enum CertificateStoreType {
    /** Not installed. */
    NONE,
    /** In the user store: apps targeting Android 7+ do not trust it by default. */
    USER,
    /** In the system store: every app trusts it. */
    SYSTEM
}
