package com.torlanex.android.events.bundle

import android.app.Application
import com.torlanex.android.events.preferences.EventsPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException

/**
 * Packs the pending events into a bundle file (JSON: version, creation time, events) in the
 * app's `events` folder.
 */
internal object EventsFactory {
    private val logger = LoggerFactory.getLogger(EventsFactory::class.java)!!

    private const val bundleVersion = 1

    /**
     * The folder the bundles are written to.
     */
    fun bundlesDir(application: Application): File = File(application.filesDir, "events")

    /**
     * Writes the pending events as one bundle. True when done or when nothing is pending; false
     * (the events kept pending) when there is no application or the bundle cannot be written.
     */
    fun create(application: Application?): Boolean {
        if (application == null) {
            logger.warn("No application, events cannot be bundled")
            return false
        }

        val preferences = EventsPreferences.create(application)
        val events = preferences.takePendingEvents()
        if (events.isEmpty()) {
            logger.debug("No pending events")
            return true
        }

        val created = System.currentTimeMillis()
        val bundle = JSONObject()
            .put("version", bundleVersion)
            .put("created", created)
            .put("events", JSONArray(events))
        return try {
            val dir = bundlesDir(application)
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw IOException("Cannot create $dir")
            }
            File(dir, "bundle_$created.json").writeText(bundle.toString())
            logger.info("Bundled {} events", events.size)
            true
        } catch (e: IOException) {
            logger.error("Cannot write the events bundle, keeping the events", e)
            preferences.addPendingEvents(events)
            false
        }
    }
}
