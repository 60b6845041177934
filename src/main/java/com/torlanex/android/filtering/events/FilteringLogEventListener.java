package com.torlanex.android.filtering.events;

import com.event.bus.Subscribe;

/**
 * Receives the filtering log events posted on the filtering {@link EventBus}.
 */
public interface FilteringLogEventListener {

    /**
     * Called for each new filtering log event.
     *
     * @param event the event
     */
    @Subscribe
    void filteringLogEventHandler(FilteringLogEvent event);
}
