package com.torlanex.android.filtering.api;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.filter.FilteredUids;
import com.torlanex.android.filtering.filter.FilteringSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Package-level defaults and classifications of the filtering.
 */
public final class FilteringPackageUtils {

    /**
     * Pseudo package of the DNS traffic.
     */
    public static final String DNS_PACKAGE = "com.torlanex.dns";

    /**
     * Default DNS blocking type: answer blocked requests with the default (unspecified) address.
     */
    private static final long DEFAULT_DNS_BLOCKING_TYPE = 0L;

    /**
     * Apps that break when their traffic is filtered (payments, captive portal login).
     */
    private static final List<String> DEFAULT_EXCLUDED_PACKAGES = Arrays.asList(
            "com.android.captiveportallogin",
            "com.google.android.apps.walletnfcrel",
            "com.samsung.android.spay",
            "com.samsung.android.samsungpay.gear");

    /**
     * Domains that pin their certificates and fail under HTTPS filtering.
     */
    private static final List<String> DEFAULT_HTTPS_WHITELIST = Arrays.asList(
            "*.apple.com",
            "*.icloud.com",
            "*.googleapis.com",
            "*.gstatic.com",
            "*.whatsapp.net");

    private static final List<String> BROWSERS = Arrays.asList(
            "com.android.browser",
            "com.android.chrome",
            "com.chrome.beta",
            "com.brave.browser",
            "com.duckduckgo.mobile.android",
            "com.microsoft.emmx",
            "com.opera.browser",
            "com.opera.mini.native",
            "com.sec.android.app.sbrowser",
            "com.vivaldi.browser",
            "com.yandex.browser",
            "org.mozilla.firefox",
            "org.mozilla.focus");

    /**
     * Allowlist rules of the partner sites, by webmaster id (none are defined).
     */
    private static final Map<String, String> WHITELIST_RULES_BY_AID = new HashMap<>();

    private FilteringPackageUtils() {
    }

    /**
     * @param additional newline-separated domains to add to the defaults, or null
     * @return the domains excluded from HTTPS filtering by default
     */
    public static Collection<String> getDefaultHttpsWhitelist(@Nullable String additional) {
        List<String> result = new ArrayList<>(DEFAULT_HTTPS_WHITELIST);
        for (String domain : StringUtils.split(StringUtils.defaultString(additional), "\r\n")) {
            if (StringUtils.isNotBlank(domain)) {
                result.add(domain.trim());
            }
        }
        return result;
    }

    public static long getDefaultDnsBlockingType() {
        return DEFAULT_DNS_BLOCKING_TYPE;
    }

    /**
     * @return the packages excluded from the VPN by default, one a line
     */
    public static String getDefaultExcludedPackages() {
        return StringUtils.join(DEFAULT_EXCLUDED_PACKAGES, "\n");
    }

    /**
     * @return the allowlist rules (one a line) for a partner's webmaster id, empty if none
     */
    public static String getWhitelistRulesForAid(@Nullable String webmasterId) {
        return webmasterId == null ? "" : StringUtils.defaultString(WHITELIST_RULES_BY_AID.get(webmasterId));
    }

    /**
     * @return true for the pseudo packages of the system and DNS traffic
     */
    public static boolean isSystemApp(@Nullable String packageName) {
        return FilteredUids.SYSTEM_PACKAGE.equals(packageName) || DNS_PACKAGE.equals(packageName);
    }

    /**
     * @return true for packages that are not filtered by default: the pseudo packages and the
     * default excluded apps
     */
    public static boolean isExcludedPackage(@Nullable String packageName) {
        return packageName == null || isSystemApp(packageName) || DEFAULT_EXCLUDED_PACKAGES.contains(packageName);
    }

    /**
     * @return true for a real app whose traffic is filtered
     */
    public static boolean isFilteredPackage(@Nullable String packageName) {
        return packageName != null && !isSystemApp(packageName) && FilteringSettings.getInstance().isPackageFiltered(packageName);
    }

    public static boolean isBrowser(@Nullable String packageName) {
        return BROWSERS.contains(packageName);
    }
}
