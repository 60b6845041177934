package com.torlanex.android.function;

/**
 * Supplies a value when it is asked for, so callers read it late.
 *
 * @param <T> value type
 */
@FunctionalInterface
public interface ValueSupplier<T> {

    /**
     * @return the current value
     */
    T get();
}
