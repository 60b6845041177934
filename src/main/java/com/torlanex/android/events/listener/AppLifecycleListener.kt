/*
 * Observes a lifecycle. On ON_STOP it tracks an event with the APP category and FINISH action,
 * then flushes the EventsTracker instance.
 */
package com.torlanex.android.events.listener

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.torlanex.android.events.EventsTracker
import com.torlanex.android.events.model.Action
import com.torlanex.android.events.model.Category
import com.torlanex.android.events.model.Event
import org.slf4j.LoggerFactory

internal class AppLifecycleListener : LifecycleObserver {
    companion object {
        private val logger = LoggerFactory.getLogger(AppLifecycleListener::class.java)!!
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        logger.debug("It looks like the user closed the application. The session is finishing...")

        EventsTracker.instance()
            .track(Event.create(Category.Default.APP, Action.Default.FINISH))
        // Flushing comes after tracking, so the FINISH event is already recorded when flush runs.
        EventsTracker.instance().flush()
    }
}
