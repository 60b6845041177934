/*
 * Declares a bus subscriber contract for filter enable or disable changes. The nested event
 * carries the filter id and the new state, and its package-private constructor limits creation to
 * this package.
 */
package com.torlanex.android.events;

import com.event.bus.Subscribe;

/**
 * Listens to the state change of the filter
 */
public interface FilterStateChangedListener {

    @Subscribe
    void onFilterStateChanged(FilterStateChangedEvent event);

    final class FilterStateChangedEvent {

        public int filterId;

        public boolean enabled;

        FilterStateChangedEvent(int filterId, boolean enabled) {
            this.filterId = filterId;
            this.enabled = enabled;
        }
    }
}
