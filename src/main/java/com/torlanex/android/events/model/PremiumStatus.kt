package com.torlanex.android.events.model

interface PremiumStatus {
    /**
     * Returns the status code.
     */
    val code: Int

    /**
     * Default observe premium statuses.
     */
    enum class Default : PremiumStatus {
        /**
         * Free license.
         */
        FREE {
            // Codes rise with the license level: FREE 1, TRIAL 2, PREMIUM 3; none is 0.
            override val code: Int
                get() = 1
        },

        /**
         * Trial license.
         */
        TRIAL {
            override val code: Int
                get() = 2
        },

        /**
         * Premium license.
         */
        PREMIUM {
            override val code: Int
                get() = 3
        }
    }
}
