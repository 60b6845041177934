package com.torlanex.android.filtering.commons;

import android.os.Looper;

/**
 * Thread helpers.
 */
public final class ThreadHelper {

    private ThreadHelper() {
    }

    /**
     * @return true on the main (UI) thread
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
