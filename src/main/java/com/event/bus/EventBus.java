package com.event.bus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivers posted events to the {@link Subscribe} methods of registered objects, by the event's
 * class and its supertypes. A {@link Produce} method supplies the current event of its type to
 * each subscriber of that type when either of them is registered. Every call is first checked by
 * the bus's {@link ThreadChecker}. Events posted from a handler are queued and delivered after the
 * current one, on the same thread.
 */
public class EventBus {

    private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);

    private final ConcurrentMap<Class<?>, Set<Subscription>> subscriptionsByType = new ConcurrentHashMap<>();
    private final ConcurrentMap<Class<?>, EventProducer> producersByType = new ConcurrentHashMap<>();

    private final String identifier;
    private final ThreadChecker threadChecker;
    private final SubscriberRegistry registry;

    /** Per-thread queue of (event, subscription) pairs waiting for delivery. */
    private final ThreadLocal<Queue<QueuedEvent>> queue = new ThreadLocal<Queue<QueuedEvent>>() {
        @Override
        protected Queue<QueuedEvent> initialValue() {
            return new ArrayDeque<>();
        }
    };
    private final ThreadLocal<Boolean> dispatching = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * @param identifier    name shown in logs and errors
     * @param threadChecker policy checked on register, unregister and post
     */
    public EventBus(String identifier, ThreadChecker threadChecker) {
        this(identifier, threadChecker, SubscriberRegistry.DEFAULT);
    }

    EventBus(String identifier, ThreadChecker threadChecker, SubscriberRegistry registry) {
        this.identifier = identifier;
        this.threadChecker = threadChecker;
        this.registry = registry;
    }

    /**
     * Registers the producer and subscriber methods of the object. A new producer's event goes to
     * the subscribers already registered for its type; a new subscriber gets the event of the
     * producer already registered for its type.
     *
     * @throws IllegalArgumentException when another object already produces one of its types
     */
    public void register(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        threadChecker.checkThread(this);

        Map<Class<?>, EventProducer> producers = registry.getProducers(object);
        for (Map.Entry<Class<?>, EventProducer> entry : producers.entrySet()) {
            Class<?> type = entry.getKey();
            EventProducer producer = entry.getValue();
            EventProducer previous = producersByType.putIfAbsent(type, producer);
            if (previous != null) {
                throw new IllegalArgumentException("Producer method for type " + type + " found on " + object.getClass()
                        + ", but already registered by " + previous);
            }
            Set<Subscription> subscriptions = subscriptionsByType.get(type);
            if (subscriptions != null) {
                for (Subscription subscription : subscriptions) {
                    dispatchProducerResult(subscription, producer);
                }
            }
        }

        Map<Class<?>, Set<Subscription>> found = registry.getSubscriptions(object);
        for (Map.Entry<Class<?>, Set<Subscription>> entry : found.entrySet()) {
            Set<Subscription> subscriptions = subscriptionsByType.get(entry.getKey());
            if (subscriptions == null) {
                Set<Subscription> created = new CopyOnWriteArraySet<>();
                subscriptions = subscriptionsByType.putIfAbsent(entry.getKey(), created);
                if (subscriptions == null) {
                    subscriptions = created;
                }
            }
            subscriptions.addAll(entry.getValue());
        }
        for (Map.Entry<Class<?>, Set<Subscription>> entry : found.entrySet()) {
            EventProducer producer = producersByType.get(entry.getKey());
            if (producer != null && producer.isValid()) {
                for (Subscription subscription : entry.getValue()) {
                    dispatchProducerResult(subscription, producer);
                }
            }
        }
    }

    /**
     * Removes the object's producers and subscriptions. Events already queued for it are dropped.
     * An object that is not registered is left alone.
     */
    public void unregister(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to unregister must not be null.");
        }
        threadChecker.checkThread(this);

        for (Map.Entry<Class<?>, EventProducer> entry : registry.getProducers(object).entrySet()) {
            if (producersByType.remove(entry.getKey(), entry.getValue())) {
                entry.getValue().invalidate();
            }
        }
        for (Map.Entry<Class<?>, Set<Subscription>> entry : registry.getSubscriptions(object).entrySet()) {
            Set<Subscription> subscriptions = subscriptionsByType.get(entry.getKey());
            if (subscriptions == null) {
                continue;
            }
            for (Subscription subscription : subscriptions) {
                if (entry.getValue().contains(subscription)) {
                    subscription.invalidate();
                    subscriptions.remove(subscription);
                }
            }
        }
    }

    /**
     * Delivers the event to every subscriber of its class and supertypes, on this thread.
     * An event nobody subscribes to is dropped.
     */
    public void post(Object event) {
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        threadChecker.checkThread(this);

        boolean delivered = false;
        for (Class<?> type : SubscriberScanner.hierarchy(event.getClass())) {
            Set<Subscription> subscriptions = subscriptionsByType.get(type);
            if (subscriptions != null) {
                for (Subscription subscription : subscriptions) {
                    queue.get().offer(new QueuedEvent(event, subscription));
                    delivered = true;
                }
            }
        }
        if (!delivered) {
            LOG.debug("{}: no subscriber for {}", this, event.getClass().getName());
        }
        dispatchQueuedEvents();
    }

    /**
     * Drains this thread's queue, unless this thread is already draining it further up the stack.
     */
    private void dispatchQueuedEvents() {
        if (dispatching.get()) {
            return;
        }
        dispatching.set(true);
        try {
            QueuedEvent queued;
            while ((queued = queue.get().poll()) != null) {
                Subscription subscription = queued.subscription;
                if (subscription.isValid()) {
                    subscription.handleEvent(queued.event);
                }
            }
        } finally {
            dispatching.set(false);
        }
    }

    private void dispatchProducerResult(Subscription subscription, EventProducer producer) {
        Object event = producer.produceEvent();
        if (event != null && subscription.isValid()) {
            queue.get().offer(new QueuedEvent(event, subscription));
            dispatchQueuedEvents();
        }
    }

    @Override
    public String toString() {
        return "[EventBus \"" + identifier + "\"]";
    }
}
