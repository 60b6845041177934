package com.torlanex.android.events

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.torlanex.android.events.listener.AppLifecycleListener

/**
 * Base of the application class: keeps the running application for the analytics jobs, which
 * are created by WorkManager outside of any component, registers the session end on the process
 * lifecycle and schedules the analytics jobs.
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
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener())
        EventsTracker.instance().scheduleJobs()
    }
}
