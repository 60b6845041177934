/*
 * Holds one pending delivery: an event and the subscription the bus hands it to.
 */
package com.event.bus;

final class QueuedEvent {
    public final Object event;
    public final Subscription subscription;

    public QueuedEvent(Object event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }
}
