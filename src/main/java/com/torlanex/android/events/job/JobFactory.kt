package com.torlanex.android.events.job

import com.torlanex.android.events.EventsApplication
import com.torlanex.android.events.bundle.EventsFactory
import java.util.concurrent.TimeUnit

/**
 * Factory which creates jobs for an ID.
 */
internal object JobFactory {
    /**
     * 30 minutes, i.e. 1,800,000 ms, used as the repeat interval of the bundle resend job.
     */
    private val resendIntervalMillis = TimeUnit.MINUTES.toMillis(30)

    /**
     * Returns job for an ID or null if the job doesn't exist.
     */
    fun createJob(id: Id): Job? {
        // Only BUNDLE_RESEND has a job; every other ID yields null.
        return when (id) {
            Id.BUNDLE_RESEND -> PeriodicWorkJob(
                Id.BUNDLE_RESEND,
                { EventsFactory.create(EventsApplication.application) },
                resendIntervalMillis
            )
            else             -> null
        }
    }
}
