package com.torlanex.android.events;

import com.event.bus.Subscribe;

/**
 * Listens for changes of the DNS filter list (a filter added, updated or the list reset).
 */
public interface FiltersUpdatedListener {

    @Subscribe
    void filtersUpdatedListenerEventHandler(FiltersUpdatedEvent event);

    /**
     * Posted on {@link EventBus} after the DNS filter list changed.
     */
    final class FiltersUpdatedEvent {

        /** Id of the filter that changed, or 0 when the whole list did. */
        public final int filterId;

        public FiltersUpdatedEvent(int filterId) {
            this.filterId = filterId;
        }
    }
}
