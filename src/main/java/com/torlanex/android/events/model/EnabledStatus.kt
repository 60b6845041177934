package com.torlanex.android.events.model

interface EnabledStatus {
    /**
     * Returns the status code.
     */
    val code: Int

    /**
     * Default observe enabled statuses.
     */
    enum class Default : EnabledStatus {
        /**
         * Option is disabled.
         */
        DISABLED {
            // Codes start at 1, not 0: DISABLED is 1, ENABLED is 2.
            override val code: Int
                get() = 1
        },

        /**
         * Option is enabled.
         */
        ENABLED {
            override val code: Int
                get() = 2
        }
    }
}
