/*
 * Stores the global HTTPS switch, which defaults to off, and a string set of excluded packages in
 * one private preferences file. Each query for the CA's location scans the whole Android CA key
 * store afresh. Trust of a package combines that location with whether the package accepts only
 * system certificates. Per-app filtering combines the switch with the exclusion set, so excluding
 * a package has no effect on the global switch.
 */
package com.torlanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlanex.android.R;
import com.torlanex.android.filtering.api.CertificateStoreType;
import com.torlanex.android.filtering.commons.CertificateChecker;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the global HTTPS switch and the packages excluded from HTTPS filtering in the "https"
 * preferences, and looks the app's CA ("CN=&lt;app name&gt; Personal CA") up in the device's
 * "AndroidCAStore" key store, whose aliases start with "system:" or "user:".
 */
public class CertificateServiceImpl implements CertificateService {

    private static final Logger logger = LoggerFactory.getLogger(CertificateServiceImpl.class);

    private static final String KEY_HTTPS_ENABLED = "https_filtering_enabled";
    private static final String KEY_DISABLED_PACKAGES = "https_disabled_packages";

    private final Context context;
    private final SharedPreferences preferences;

    public CertificateServiceImpl(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("https", Context.MODE_PRIVATE);
    }

    @Override
    public CertificateStoreType getCertificateStoreType() {
        // Matched with contains against the subject's full name. For an app name "Foo", a subject
        // "CN=Foo Personal CA, O=Bar" matches "CN=Foo Personal CA".
        String subject = "CN=" + context.getString(R.string.app_name) + " Personal CA";
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            // The key store must be loaded before its aliases can be read. AndroidCAStore takes no
            // stream or password, hence the two nulls.
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate
                        && ((X509Certificate) certificate).getSubjectDN().getName().contains(subject)) {
                    // The first matching alias wins. Any alias not starting with "system:" counts
                    // as the user store.
                    return alias.startsWith("system:") ? CertificateStoreType.SYSTEM : CertificateStoreType.USER;
                }
            }
        } catch (Exception e) {
            // Any failure to open or read the store gives the same NONE answer as a certificate
            // that was not found.
            logger.warn("Cannot read the CA store", e);
        }
        return CertificateStoreType.NONE;
    }

    @Override
    public void enableHttpsFor(String packageName) {
        // getDisabledPackages returns a copy, and a new set is written back, because the set
        // returned by SharedPreferences.getStringSet must not be modified in place. Removing a
        // package that is not in the set still rewrites the unchanged set.
        Set<String> packages = getDisabledPackages();
        packages.remove(packageName);
        preferences.edit().putStringSet(KEY_DISABLED_PACKAGES, packages).apply();
    }

    @Override
    public void disableHttpsFor(String packageName) {
        // Adding a package that is already excluded leaves the set unchanged, since it is a Set.
        Set<String> packages = getDisabledPackages();
        packages.add(packageName);
        preferences.edit().putStringSet(KEY_DISABLED_PACKAGES, packages).apply();
    }

    /**
     * A CA in the system store is trusted by every app; one in the user store only by apps
     * that target Android versions before 7.
     */
    @Override
    public boolean isCertificateInstalled(String packageName) {
        // Scans the key store on every call, because no result is cached.
        CertificateStoreType type = getCertificateStoreType();
        return type == CertificateStoreType.SYSTEM
                || (type == CertificateStoreType.USER && !CertificateChecker.trustsOnlySystemCertificates(packageName, context));
    }

    @Override
    public boolean isHttpsEnabled() {
        // Until setHttpsEnabled has been called, HTTPS filtering reads as off.
        return preferences.getBoolean(KEY_HTTPS_ENABLED, false);
    }

    @Override
    public void setHttpsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_HTTPS_ENABLED, enabled).apply();
    }

    @Override
    public boolean isHttpsFilteringEnabledForApp(String packageName) {
        // For example, with the switch on and "com.example" in the excluded set, the result for
        // "com.example" is false while other packages get true.
        return isHttpsEnabled() && !getDisabledPackages().contains(packageName);
    }

    private Set<String> getDisabledPackages() {
        // An absent key yields an empty set, so a package counts as excluded only after
        // disableHttpsFor has been called for it.
        return new HashSet<>(preferences.getStringSet(KEY_DISABLED_PACKAGES, new HashSet<>()));
    }
}
