/*
 * Declares a bus subscriber contract for premium license changes. The nested event bundles final
 * premium, trial, lifetime and expiry flags, an expiration date and a license key, all set once in
 * its constructor. Handlers can read the premium, lifetime, expired and date fields directly,
 * while the trial flag and key are private.
 */
package com.torlanex.android.events;

import com.event.bus.Subscribe;

import java.util.Date;

/*
 Listener events on premium license
 */
public interface PremiumStatusChangeListener {

    @Subscribe
    void premiumStatusChangeHandler(PremiumStatusChangedEvent event);

    final class PremiumStatusChangedEvent {

        public final boolean premium;

        private final boolean trial;

        public final boolean lifetime;

        public final boolean expired;

        public final Date expirationDate;

        private final String licenseKey;

        public PremiumStatusChangedEvent(boolean premium, boolean trial, boolean lifetime, boolean expired, Date expirationDate, String licenseKey) {
            this.premium = premium;
            this.trial = trial;
            this.lifetime = lifetime;
            this.expired = expired;
            this.expirationDate = expirationDate;
            this.licenseKey = licenseKey;
        }
    }
}
