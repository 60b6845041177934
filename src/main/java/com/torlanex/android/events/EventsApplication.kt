package com.torlanex.android.events

import android.app.Application

/**
 * Base of the application class: keeps the running application for the analytics jobs, which
 * are created by WorkManager outside of any component.
 */
open class EventsApplication : Application() {

    companion object {
        /** The running application, set in [onCreate]. */
        @JvmStatic
        var application: Application? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
