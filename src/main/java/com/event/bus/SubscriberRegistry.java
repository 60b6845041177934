package com.event.bus;

import java.util.Map;
import java.util.Set;

interface SubscriberRegistry {
    SubscriberRegistry DEFAULT = new SubscriberRegistry() {
        @Override
        public final Map<Class<?>, EventHandler> getEventHandlers(Object method) {
            return SubscriberScanner.findEventHandlers(method);
        }

        @Override
        public final Map<Class<?>, Set<Subscription>> getSubscriptions(Object subscriber) {
            return SubscriberScanner.findSubscriptions(subscriber);
        }
    };

    Map<Class<?>, EventHandler> getEventHandlers(Object subscriber);

    Map<Class<?>, Set<Subscription>> getSubscriptions(Object subscriber);
}
