package com.event.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link Subscribe} method of a registered object: called with each event of its parameter type.
 * Two subscriptions are equal when they have the same target object and method.
 */
final class Subscription extends RegisteredMethod {

    Subscription(Object target, Method method) {
        super(target, method);
    }

    /**
     * Calls the subscriber method with the event.
     *
     * @throws IllegalStateException when the subscription was unregistered
     */
    void handleEvent(Object event) {
        if (!isValid()) {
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

    @Override
    public String toString() {
        return "[Subscription " + method + "]";
    }
}
