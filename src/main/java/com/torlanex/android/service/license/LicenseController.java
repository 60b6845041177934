package com.torlanex.android.service.license;

/**
 * Keeps the licence (premium) state current.
 */
public interface LicenseController {

    /**
     * Re-reads the licence state; a licence past its expiration date stops being premium, an
     * active one near its end raises the expiry notification.
     */
    void refresh();
}
