package com.event.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link Subscribe} method of a registered object: called with each event of its parameter type.
 * Two subscriptions are equal when they have the same target object and method.
 */
final class Subscription {

    private final Object target;
    private final Method method;
    private volatile boolean valid = true;

    Subscription(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
    }

    boolean isValid() {
        return valid;
    }

    /**
     * Called on unregister, so that events still queued for this subscriber are dropped.
     */
    void invalidate() {
        valid = false;
    }

    /**
     * Calls the subscriber method with the event.
     *
     * @throws IllegalStateException when the subscription was unregistered
     */
    void handleEvent(Object event) {
        if (!valid) {
            throw new IllegalStateException(this + " has been invalidated and can no longer handle events");
        }
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw rethrow("Could not dispatch event " + event.getClass() + " to " + this, e);
        }
    }

    /**
     * Unchecked causes go on as they are; others are wrapped.
     */
    static RuntimeException rethrow(String message, InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(message, cause);
    }

    @Override
    public String toString() {
        return "[Subscription " + method + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Subscription)) {
            return false;
        }
        Subscription other = (Subscription) o;
        return target == other.target && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }
}
