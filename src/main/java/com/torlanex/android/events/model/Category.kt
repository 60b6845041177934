/*
 * Defines event categories. Default provides three built-in ones, and each one's toString gives
 * its text form.
 */
package com.torlanex.android.events.model

interface Category {
    /**
     * Default observe category.
     */
    enum class Default : Category {
        /**
         * Screen changed.
         */
        SCREEN {
            override fun toString() = "Screen"
        },

        /**
         * Application session.
         */
        APP {
            // APP renders as "Session", not as its enum name.
            override fun toString() = "Session"
        },

        /**
         * Application metadata.
         */
        APP_META {
            override fun toString() = "app_meta"
        }
    }
}
