/*
 * Stand-in for the in-app message manager of the Appboy (Braze) UI module, which no Maven
 * registry serves. It only remembers which activity is registered to show in-app messages; since
 * the stand-in SDK receives no messages, nothing is ever shown.
 */
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.util.Log;

public class AppboyInAppMessageManager {
    private static final String TAG = "AppboyInAppMessageManager";

    private static final AppboyInAppMessageManager sInstance = new AppboyInAppMessageManager();

    private Activity mActivity;

    private AppboyInAppMessageManager() {
    }

    public static AppboyInAppMessageManager getInstance() {
        return sInstance;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        Log.d(TAG, "register " + (activity == null ? "null" : activity.getClass().getSimpleName()));
        mActivity = activity;
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        Log.d(TAG, "unregister " + (activity == null ? "null" : activity.getClass().getSimpleName()));
        if (mActivity == activity) {
            mActivity = null;
        }
    }
}
