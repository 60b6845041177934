/*
 * Hides how a subscriber object's producer methods and subscription sets are found, each returned
 * as a map keyed by event class.
 */
package com.event.bus;

import java.util.Map;
import java.util.Set;

interface SubscriberRegistry {
    /**
     * The default registry passes both lookups straight to the static SubscriberScanner methods
     * and keeps no state of its own.
     */
    SubscriberRegistry DEFAULT = new SubscriberRegistry() {
        @Override
        public final Map<Class<?>, EventProducer> getProducers(Object subscriber) {
            return SubscriberScanner.findProducers(subscriber);
        }

        @Override
        public final Map<Class<?>, Set<Subscription>> getSubscriptions(Object subscriber) {
            return SubscriberScanner.findSubscriptions(subscriber);
        }
    };

    Map<Class<?>, EventProducer> getProducers(Object subscriber);

    Map<Class<?>, Set<Subscription>> getSubscriptions(Object subscriber);
}
