package com.torlanex.android.service;

import com.torlanex.android.model.enums.ActivationResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The premium state of the app: whether a licence (paid or trial) is active, and the activation
 * of a licence the licence server granted.
 */
public class PremiumService {

    private static final Logger LOG = LoggerFactory.getLogger(PremiumService.class);

    private final PreferencesService preferencesService;

    public PremiumService(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    /**
     * @return true while a paid or a trial licence is active; the premium modules need it
     */
    public boolean isPremium() {
        return preferencesService.isLicenseActive() || preferencesService.isTrialActive();
    }

    /**
     * Stores the licence the licence server returned for a key and turns premium on.
     *
     * @param license the licence string of the server's answer
     * @return SUCCESS, or ERROR for a blank licence
     */
    public ActivationResult activatePremiumWithLicenseKey(String license) {
        if (StringUtils.isBlank(license)) {
            return ActivationResult.ERROR;
        }
        LOG.info("Activating the licence granted by the licence server");
        preferencesService.setLicenseKey(license);
        preferencesService.setTrialLicense(false);
        preferencesService.setPremium(true);
        return ActivationResult.SUCCESS;
    }
}
