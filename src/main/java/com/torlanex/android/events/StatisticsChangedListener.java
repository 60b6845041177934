package com.torlanex.android.events;

import com.event.bus.Subscribe;

/**
 * Listener of changes of the traffic statistics.
 */
public interface StatisticsChangedListener {

    @Subscribe
    void onStatisticsChanged(Event event);

    /**
     * The statistics changed: traffic was counted or statistics were cleared.
     */
    final class Event {
    }
}
