package com.torlanex.android.filtering.commons;

/**
 * Log levels of the app, stored by code.
 */
public enum LogLevel {
    DEFAULT(0),
    DEBUG(1);

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
