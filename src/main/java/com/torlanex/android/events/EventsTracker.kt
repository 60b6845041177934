package com.torlanex.android.events

import com.torlanex.android.events.job.Id
import com.torlanex.android.events.job.WorkManagerJobScheduler
import com.torlanex.android.events.model.Event
import com.torlanex.android.events.preferences.EventsPreferences
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Collects analytics events of the running session. [track] queues an event in memory; [flush]
 * moves the queue to the stored pending events, which the bundle job
 * ([com.torlanex.android.events.bundle.EventsFactory]) packs later.
 */
class EventsTracker private constructor() {

    companion object {
        private val logger = LoggerFactory.getLogger(EventsTracker::class.java)!!

        /** Tag of every WorkManager job of the events library. */
        const val tag = "torlanex_events"

        private val instance = EventsTracker()

        /**
         * The tracker of the process.
         */
        @JvmStatic
        fun instance(): EventsTracker = instance
    }

    private val queue = mutableListOf<Event>()

    /**
     * Queues an event of the session.
     */
    fun track(event: Event) {
        logger.debug("Tracking event {}", event)
        synchronized(queue) {
            queue.add(event)
        }
    }

    /**
     * Stores the queued events as pending; they stay queued while there is no application to
     * store them in.
     */
    fun flush() {
        val application = EventsApplication.application
        if (application == null) {
            logger.warn("No application to store events in, keeping them queued")
            return
        }
        val events = synchronized(queue) {
            queue.toList().also { queue.clear() }
        }
        logger.debug("Flushing {} events", events.size)
        EventsPreferences.create(application).addPendingEvents(events.map { it.toJson() })
    }

    /**
     * Schedules the periodic bundle job through WorkManager unless it is pending already.
     */
    fun scheduleJobs() {
        WorkManagerJobScheduler().scheduleJobs(Id.BUNDLE_RESEND)
    }

    /**
     * Cancels the job of the work request with this ID.
     */
    fun cancelJob(uuid: UUID) {
        WorkManagerJobScheduler().cancelJob(uuid)
    }
}
