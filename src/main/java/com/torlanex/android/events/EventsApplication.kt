package com.torlanex.android.events

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.torlanex.android.events.listener.AppLifecycleListener

/**
 * Base of the application class: keeps the running application for the analytics jobs, which
 * are created by WorkManager outside of any component, registers the session end on the process
 * lifecycle, schedules the analytics jobs and provides WorkManager's configuration, so that
 * WorkManager initializes itself on its first use.
 */
open class EventsApplication : Application(), Configuration.Provider {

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

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
