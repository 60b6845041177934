package com.event.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link Produce} method of a registered object: called to get the current event of its type.
 * It stops producing once its owner is unregistered.
 */
final class EventProducer extends RegisteredMethod {

    EventProducer(Object target, Method method) {
        super(target, method);
    }

    /**
     * @return the produced event, or null when the producer has none
     * @throws IllegalStateException when the producer was unregistered
     */
    Object produceEvent() {
        if (!isValid()) {
            throw new IllegalStateException(this + " has been invalidated and can no longer produce events");
        }
        try {
            return method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw rethrow("Producer " + this + " failed", e);
        }
    }

    @Override
    public String toString() {
        return "[EventProducer " + method + "]";
    }
}
