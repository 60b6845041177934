package com.torlanex.android.function;

/**
 * Supplies a number when it is asked for, so callers read it late.
 */
@FunctionalInterface
public interface LongProvider {

    /**
     * @return the current value
     */
    long get();
}
