package com.torlanex.kit.concurrent.dispatch;

import android.os.Handler;
import android.os.Looper;

import com.event.bus.EventBus;
import com.event.bus.ThreadChecker;

/**
 * App-wide events for the UI: an event dispatched from any thread is delivered on the main thread
 * to the objects registered here.
 */
public final class Dispatcher {

    private static final EventBus BUS = new EventBus("dispatcher", ThreadChecker.MAIN_THREAD_CHECK);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Dispatcher() {
    }

    /**
     * Posts the event to the subscribers on the main thread: right away when called there, else
     * when the main looper runs next.
     */
    public static void dispatch(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BUS.post(event);
        } else {
            MAIN.post(() -> BUS.post(event));
        }
    }

    /**
     * Subscribes the object's @Subscribe methods; call on the main thread.
     */
    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    /**
     * Call on the main thread.
     */
    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }
}
