package com.torlanex.android.service;

/**
 * Conflicts between the protection and other apps or device features, reported to the user by a
 * notification (NotificationServiceImpl.showAppConflictNotification) that the user may turn off
 * per type in the preferences.
 */
public class AppConflictService {

    /**
     * A kind of conflict. Concrete conflicts name their parent kind and the app they concern.
     */
    public enum AppConflictType {
        /** An app whose traffic the protection cannot filter (parent of concrete browsers). */
        UNSUPPORTED_BROWSER(null, null),
        /** An app that stops working while the protection runs (parent of concrete apps). */
        UNSUPPORTED_APPLICATION(null, null),
        UNSUPPORTED_APPLICATION_SAMSUNG_PAY(UNSUPPORTED_APPLICATION, "Samsung Pay"),
        UNSUPPORTED_APPLICATION_SAMSUNG_PAY_MINI(UNSUPPORTED_APPLICATION, "Samsung Pay Mini"),
        /** Tethering cannot be filtered through the local VPN. */
        VPN_TETHERING(null, null);

        private final AppConflictType parent;
        private final String conflictedApplicationName;

        AppConflictType(AppConflictType parent, String conflictedApplicationName) {
            this.parent = parent;
            this.conflictedApplicationName = conflictedApplicationName;
        }

        /**
         * @return the kind this conflict belongs to, or null for a kind itself
         */
        public AppConflictType getParent() {
            return parent;
        }

        /**
         * @return the name of the conflicting app, or null when the conflict is not with an app
         */
        public String getConflictedApplicationName() {
            return conflictedApplicationName;
        }
    }
}
