/*
 * Strategy for checking which thread an EventBus is used from: NO_OP accepts every thread, and
 * MAIN_THREAD_CHECK throws IllegalStateException unless the caller runs on the main Looper.
 */
package com.event.bus;

import android.os.Looper;

public interface ThreadChecker {
    ThreadChecker NO_OP = new ThreadChecker() {
        @Override
        public final void checkThread(EventBus bus) {
        }
    };
    ThreadChecker MAIN_THREAD_CHECK = new ThreadChecker() {
        @Override
        public final void checkThread(EventBus bus) {
            // A thread with no Looper gets null from myLooper, and null never equals the main
            // Looper, so such a thread also fails this check.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
            }
        }
    };

    void checkThread(EventBus bus);
}
