/*
 * Reads and writes stealth mode's switch, protection level and per-option values through
 * PreferencesService. After every change it calls applySettings on ProtectionService, so the
 * running protection picks up the new values. getSettings and saveSettings move the options
 * between the preferences and a StealthSettings object field by field, so an option added to one
 * method needs adding to the other.
 */
package com.torlanex.android.service;

import com.torlanex.android.filtering.api.StealthSettings;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stealth mode over the stored settings: the switch, the protection level and the options of the
 * CUSTOM level. Stealth mode is a premium module: it counts as on only while premium is active.
 * Every change is applied to the running protection.
 */
public class StealthModeService {

    private static final Logger LOG = LoggerFactory.getLogger(StealthModeService.class);

    private final PreferencesService preferences;
    private final PremiumService premiumService;
    private final ProtectionService protectionService;

    public StealthModeService(PreferencesService preferences, PremiumService premiumService, ProtectionService protectionService) {
        this.preferences = preferences;
        this.premiumService = premiumService;
        this.protectionService = protectionService;
    }

    /**
     * @return true when stealth mode is switched on and premium is active
     */
    public boolean isEnabled() {
        // The stored switch is left as it is when premium lapses; it counts again once isPremium
        // returns true.
        return preferences.isStealthModeEnabled() && premiumService.isPremium();
    }

    public void setEnabled(boolean enabled) {
        LOG.info("Stealth mode switched {}", enabled ? "on" : "off");
        // The switch is stored before applySettings so the protection reads the new value. It is
        // stored even without premium, though isEnabled then stays false.
        preferences.setStealthModeEnabled(enabled);
        protectionService.applySettings();
    }

    public StealthModeProtectionLevel getProtectionLevel() {
        // Returns the stored level whether or not stealth mode is on or premium is active.
        return preferences.getStealthModeProtectionLevel();
    }

    public void setProtectionLevel(StealthModeProtectionLevel level) {
        LOG.info("Stealth mode protection level {}", level);
        preferences.setStealthModeProtectionLevel(level);
        protectionService.applySettings();
    }

    /**
     * @return a new object with the stored options
     */
    public StealthSettings getSettings() {
        // A fresh object is built on each call, so changing it affects nothing stored until it is
        // passed to saveSettings.
        StealthSettings settings = new StealthSettings();
        settings.setHideSearchQuery(preferences.isHideSearchQuery());
        settings.setSendDoNotTrackHeader(preferences.isSendDoNotTrackHeader());
        settings.setSelfDestructingThirdPartyCookie(preferences.isSelfDestructingThirdPartyCookie());
        settings.setThirdPartyCookieValue(preferences.getThirdPartyCookieValue());
        settings.setSelfDestructingFirstPartyCookie(preferences.isSelfDestructingFirstPartyCookie());
        settings.setFirstPartyCookieValue(preferences.getFirstPartyCookieValue());
        settings.setDisableCacheThirdPartyRequest(preferences.isDisableCacheThirdPartyRequest());
        settings.setDisableAuthorizationThirdPartyRequests(preferences.isDisableAuthorizationThirdPartyRequests());
        settings.setBlockWebRtc(preferences.isBlockWebRtc());
        settings.setBlockPush(preferences.isBlockPush());
        settings.setBlockLocation(preferences.isBlockLocation());
        settings.setRemoveXClientDataHeader(preferences.isRemoveXClientDataHeader());
        settings.setHideReferer(preferences.isHideReferer());
        settings.setReferer(preferences.getReferer());
        settings.setHideUserAgent(preferences.isHideUserAgent());
        settings.setUserAgent(preferences.getUserAgent());
        settings.setHideIpAddress(preferences.isHideIpAddress());
        settings.setIpAddress(preferences.getIpAddress());
        return settings;
    }

    /**
     * Stores all the options of the given object.
     */
    public void saveSettings(StealthSettings settings) {
        preferences.setHideSearchQuery(settings.isHideSearchQuery());
        preferences.setSendDoNotTrackHeader(settings.isSendDoNotTrackHeader());
        preferences.setSelfDestructingThirdPartyCookie(settings.isSelfDestructingThirdPartyCookie());
        preferences.setSelfDestructingFirstPartyCookie(settings.isSelfDestructingFirstPartyCookie());
        // Both cookie values are stored in one call, unlike the other options, which are stored
        // one by one.
        preferences.setCookieValues(settings.getThirdPartyCookieValue(), settings.getFirstPartyCookieValue());
        preferences.setDisableCacheThirdPartyRequest(settings.isDisableCacheThirdPartyRequest());
        preferences.setDisableAuthorizationThirdPartyRequests(settings.isDisableAuthorizationThirdPartyRequests());
        preferences.setBlockWebRtc(settings.isBlockWebRtc());
        preferences.setBlockPush(settings.isBlockPush());
        preferences.setBlockLocation(settings.isBlockLocation());
        preferences.setRemoveXClientDataHeader(settings.isRemoveXClientDataHeader());
        preferences.setHideReferer(settings.isHideReferer());
        preferences.setReferer(settings.getReferer());
        preferences.setHideUserAgent(settings.isHideUserAgent());
        preferences.setUserAgent(settings.getUserAgent());
        preferences.setHideIpAddress(settings.isHideIpAddress());
        preferences.setIpAddress(settings.getIpAddress());
        LOG.debug("Stealth mode options saved");
        // Protection is re-applied once, after all options are stored, rather than once per
        // option.
        protectionService.applySettings();
    }
}
