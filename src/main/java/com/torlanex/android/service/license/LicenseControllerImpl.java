package com.torlanex.android.service.license;

import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.PremiumStatusChangeListener;
import com.torlanex.android.service.NotificationService;
import com.torlanex.android.service.PreferencesService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence state kept in the preferences. It only ever takes premium away (when the licence has
 * expired) and tells of a licence near its end; granting premium is the activation's job.
 */
public class LicenseControllerImpl implements LicenseController {

    private static final Logger logger = LoggerFactory.getLogger(LicenseControllerImpl.class);

    private final PreferencesService preferencesService;
    private final NotificationService notifier;

    public LicenseControllerImpl(PreferencesService preferencesService, NotificationService notifier) {
        this.preferencesService = preferencesService;
        this.notifier = notifier;
    }

    @Override
    public void refresh() {
        Date expirationDate = preferencesService.getPremiumExpirationDate();
        if (preferencesService.isLicenseActive() && expirationDate != null && expirationDate.before(new Date())) {
            logger.info("The licence expired on {}", expirationDate);
            preferencesService.setPremium(false);
            EventBus.getInstance().post(new PremiumStatusChangeListener.PremiumStatusChangedEvent(false, false, false, true, expirationDate, null));
        } else if (preferencesService.isLicenseActive()) {
            notifier.showLicenseNotification(preferencesService.isTrialActive(), expirationDate);
        }
    }
}
