package com.torlanex.android.events.model

/**
 * Each constant's toString gives a text label that differs from its name (OPEN is "Opening"), so
 * renaming a constant keeps the label.
 */
interface Action {
    /**
     * Default observe action.
     */
    enum class Default : Action {
        /**
         * Element clicked on the screen.
         */
        CLICK {
            override fun toString() = "Click"
        },

        /**
         * Opening screen.
         */
        OPEN {
            override fun toString() = "Opening"
        },

        /**
         * Application configuring.
         */
        CONFIGURE {
            override fun toString() = "Configure"
        },

        /**
         * Flushing session.
         */
        SESSION_FLUSH {
            override fun toString() = "Flush"
        },

        /**
         * User left the application.
         */
        FINISH {
            override fun toString() = "Finish"
        }
    }
}
