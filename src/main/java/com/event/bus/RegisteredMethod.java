package com.event.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method of a registered object that the bus calls: a subscriber or a producer. It is valid
 * until its owner is unregistered. Two are equal when they are of the same kind and have the same
 * target object and method.
 */
abstract class RegisteredMethod {

    final Object target;
    final Method method;
    private volatile boolean valid = true;

    RegisteredMethod(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
    }

    boolean isValid() {
        return valid;
    }

    /**
     * Called on unregister, so that events still queued for this method are dropped.
     */
    void invalidate() {
        valid = false;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RegisteredMethod other = (RegisteredMethod) o;
        return target == other.target && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }
}
