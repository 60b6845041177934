package com.event.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link Produce} method of a registered object: called to get the current event of its type.
 * It stops producing once its owner is unregistered.
 */
final class EventHandler {

    private final Object target;
    private final Method method;
    private volatile boolean valid = true;

    EventHandler(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
    }

    boolean isValid() {
        return valid;
    }

    /**
     * Called on unregister, so that an event queued for this producer is not delivered later.
     */
    void invalidate() {
        valid = false;
    }

    /**
     * @return the produced event, or null when the producer has none
     * @throws IllegalStateException when the producer was unregistered
     */
    Object produceEvent() {
        if (!valid) {
            throw new IllegalStateException(this + " has been invalidated and can no longer produce events");
        }
        try {
            return method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw Subscription.rethrow("Producer " + this + " failed", e);
        }
    }

    @Override
    public String toString() {
        return "[EventHandler " + method + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventHandler)) {
            return false;
        }
        EventHandler other = (EventHandler) o;
        return target == other.target && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }
}
