/*
 * Tracks whether any activity of the app is showing, from the lifecycle callbacks it receives once
 * registered on the Application, and tells listeners when that changes. A resume marks the app
 * foregrounded at once and cancels any pending check. A pause schedules a check on the main thread
 * CHECK_DELAY ms later, which reports background only if no resume came in between. One instance
 * serves the process, created by init or lazily by get.
 */
package com.mirelio.application.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground or the background. Switching from one activity
 * to the next pauses one and resumes the other, so the app only counts as backgrounded when
 * no activity resumes shortly after a pause.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = Foreground.class.getSimpleName();

    /**
     * In milliseconds; a pause followed by a resume within this window, as between two activities,
     * produces no background and foreground notifications.
     */
    private static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * breaking the iteration.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private Runnable mCheck;
    /**
     * Starts false so that the first resume notifies onBecameForeground.
     */
    private boolean mForeground = false;
    private boolean mPaused = true;

    private Foreground() {}

    /**
     * Registers the tracker on the application. Called once, when the application starts.
     */
    public static synchronized Foreground init(Application application) {
        // The lock and the null check make a repeated call return the same tracker without
        // registering the callbacks twice.
        if (sInstance == null) {
            sInstance = new Foreground();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public static Foreground get(Context context) {
        // Initialises lazily from the application context when init was not called; if that
        // context is not an Application it throws.
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                return init((Application) appContext);
            }
            throw new IllegalStateException("Foreground is not initialised and cannot be from " + context);
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mPaused = false;
        boolean wasBackground = !mForeground;
        mForeground = true;

        // Cancelling the pending check is what absorbs an activity switch: the pause's check never
        // runs.
        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
        }

        // Listeners are notified only on the transition, not on every resume; a listener that
        // throws is logged and the rest are still called.
        if (wasBackground) {
            for (Listener listener : mListeners) {
                try {
                    listener.onBecameForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw in onBecameForeground", e);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;

        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
        }

        // Only the latest check is kept, since each pause cancels the previous one, so rapid
        // pauses give at most one background notification.
        mHandler.postDelayed(mCheck = new Runnable() {
            @Override
            public void run() {
                // Both flags are checked when the check fires: a resume in the meantime clears
                // mPaused, and mForeground blocks a second background notification.
                if (mForeground && mPaused) {
                    mForeground = false;
                    for (Listener listener : mListeners) {
                        try {
                            listener.onBecameBackground();
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw in onBecameBackground", e);
                        }
                    }
                }
            }
        }, CHECK_DELAY);
    }

    /**
     * The remaining lifecycle events are not used to track the foreground state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
