package com.torlanex.android.function;

/**
 * Supplies a flag when it is asked for, so callers read it late.
 */
@FunctionalInterface
public interface BooleanProvider {

    /**
     * @return the current value
     */
    boolean get();
}
