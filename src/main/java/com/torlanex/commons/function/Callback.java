package com.torlanex.commons.function;

/**
 * Receives one value, for example a result reported back to a screen.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface Callback<T> {
    void accept(T value);
}
