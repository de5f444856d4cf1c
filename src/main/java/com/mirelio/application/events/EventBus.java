package com.mirelio.application.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Process-wide Otto bus. Events can be posted from any thread (services, download
 * callbacks, AsyncTasks) and are always delivered to subscribers on the main thread.
 */
public class EventBus extends Bus {
    private static final EventBus INSTANCE = new EventBus();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
        super(ThreadEnforcer.ANY);
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.super.post(event);
                }
            });
        }
    }
}
