package com.torlanex.android.service;

import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringLogEventListener;

import java.util.List;

/**
 * The in-memory filtering log.
 */
public interface FilteringLogService {

    /**
     * Starts collecting the filtering log events.
     */
    void start();

    /**
     * Stops collecting; the collected events are kept.
     */
    void stop();

    /**
     * Sets the listener that gets each new event.
     */
    void setListener(FilteringLogEventListener listener);

    /**
     * Drops the collected events.
     */
    void clear();

    /**
     * @return the collected events, newest first (null before the first start)
     */
    List<FilteringLogEvent> getEvents();

    /**
     * @return the package of the newest event of a filtered app, or null
     */
    String findFirstFilteredPackage();
}
