package com.torlanex.android.service;

/**
 * App conflicts. Minimal form: only the conflict types the preferences and notifications need;
 * the lead completes it.
 */
public interface AppConflictService {

    /**
     * Kind of a conflict; a specific application's conflict has a general parent kind.
     */
    enum AppConflictType {
        UNSUPPORTED_BROWSER(null, null),
        UNSUPPORTED_APPLICATION(null, null),
        UNSUPPORTED_APPLICATION_SAMSUNG_PAY(UNSUPPORTED_APPLICATION, "Samsung Pay"),
        UNSUPPORTED_APPLICATION_SAMSUNG_PAY_MINI(UNSUPPORTED_APPLICATION, "Samsung Pay Mini"),
        VPN_TETHERING(null, null);

        private final AppConflictType parent;
        private final String conflictedApplicationName;

        AppConflictType(AppConflictType parent, String conflictedApplicationName) {
            this.parent = parent;
            this.conflictedApplicationName = conflictedApplicationName;
        }

        /**
         * @return general kind of this conflict, null for a general kind
         */
        public AppConflictType getParent() {
            return parent;
        }

        public String getConflictedApplicationName() {
            return conflictedApplicationName;
        }
    }
}
