package com.torlanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlanex.android.filtering.api.FilteringPackageUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers questions about the protection's state and its low-level ("pref.*") settings, which
 * live in the default SharedPreferences under their own keys.
 */
public class ProtectionStatusProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ProtectionStatusProvider.class);

    /**
     * The low-level settings with their default values. The value's type is the setting's type
     * (SettingKeys registers each key by it).
     */
    public static final Map<String, Object> settings;

    static {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("pref.enforce.paused.notification", Boolean.FALSE);
        defaults.put("pref.har.capture", Boolean.FALSE);
        defaults.put("pref.vpn.capture", Boolean.FALSE);
        defaults.put("pref.dns.blocking.type", FilteringPackageUtils.getDefaultDnsBlockingType());
        defaults.put("pref.dns.fallback", "");
        defaults.put("pref.dns.bootstrap", "");
        defaults.put("pref.excluded.packages", FilteringPackageUtils.getDefaultExcludedPackages());
        defaults.put("pref.filtered.ports", "80:5221,5299:49151");
        defaults.put("pref.https.ignored.errors", "");
        defaults.put("pref.ipv4.routes.excluded", "10.0.0.0/8\n172.16.0.0/12\n192.168.0.0/16");
        settings = Collections.unmodifiableMap(defaults);
    }

    private final SharedPreferences sharedPreferences;
    private final PreferencesService preferencesService;

    public ProtectionStatusProvider(Context context, PreferencesService preferencesService) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferencesService = preferencesService;
    }

    /**
     * @param lowLevelKey a boolean low-level setting, e.g. "pref.har.capture"
     * @return the stored value, else its default, else false
     */
    public boolean isEnabled(String lowLevelKey) {
        Object defaultValue = settings.get(lowLevelKey);
        boolean enabled = sharedPreferences.getBoolean(lowLevelKey, Boolean.TRUE.equals(defaultValue));
        LOG.debug("Low-level setting {} is {}", lowLevelKey, enabled);
        return enabled;
    }

    /**
     * @param lowLevelKey a text low-level setting, e.g. "pref.excluded.packages"
     * @return the stored value, else its default
     */
    public String getString(String lowLevelKey) {
        return sharedPreferences.getString(lowLevelKey, (String) settings.get(lowLevelKey));
    }

    /**
     * @return the stored state of the protection; STOPPED when none is stored
     */
    public ProtectionService.ProtectionStatus getProtectionStatus() {
        ProtectionService.ProtectionStatus status = preferencesService.getProtectionStatus();
        return status == null ? ProtectionService.ProtectionStatus.STOPPED : status;
    }

    /**
     * @return the state of the DNS filtering server: the protection's state while DNS filtering
     * is on, else STOPPED
     */
    public ProtectionService.ProtectionStatus getDnsServerStatus() {
        return preferencesService.isDnsFilteringEnabled() ? getProtectionStatus() : ProtectionService.ProtectionStatus.STOPPED;
    }
}
