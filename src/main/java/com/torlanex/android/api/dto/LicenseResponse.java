package com.torlanex.android.api.dto;

/**
 * The licence server's answer to a licence key: one of the refusals (compared by identity) or a
 * granted licence.
 */
public final class LicenseResponse {

    /** The key was refused, or no answer could be had. */
    public static final LicenseResponse ERROR = new LicenseResponse(null);
    /** The licence is used on as many devices as it allows. */
    public static final LicenseResponse LICENSES_MAXED_OUT = new LicenseResponse(null);
    /** The account has no licence. */
    public static final LicenseResponse NO_LICENSES = new LicenseResponse(null);

    private final String license;

    public LicenseResponse(String license) {
        this.license = license;
    }

    /**
     * @return the granted licence, null for the refusals
     */
    public String getLicense() {
        return license;
    }
}
