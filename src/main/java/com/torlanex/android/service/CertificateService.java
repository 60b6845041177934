package com.torlanex.android.service;

import com.torlanex.android.filtering.api.CertificateStoreType;

/**
 * HTTPS filtering: its global switch, the per-app exclusions and the trust of the app's CA
 * certificate.
 */
public interface CertificateService {

    /**
     * @return where the app's CA certificate is installed
     */
    CertificateStoreType getCertificateStoreType();

    /**
     * Filters the HTTPS traffic of the package again.
     */
    void enableHttpsFor(String packageName);

    /**
     * Stops filtering the HTTPS traffic of the package.
     */
    void disableHttpsFor(String packageName);

    /**
     * @return true if the package trusts the app's CA certificate
     */
    boolean isCertificateInstalled(String packageName);

    /**
     * @return true if HTTPS filtering is on globally
     */
    boolean isHttpsEnabled();

    /**
     * Turns HTTPS filtering on or off globally.
     */
    void setHttpsEnabled(boolean enabled);

    /**
     * Same as {@link #isHttpsEnabled()}.
     */
    default boolean isHttpsFilteringEnabled() {
        return isHttpsEnabled();
    }

    /**
     * @return true if HTTPS filtering is on globally and not turned off for the package
     */
    boolean isHttpsFilteringEnabledForApp(String packageName);
}
