/*
 * Stand-in for the Appboy (Braze) marketing SDK, which no Maven registry serves. It keeps the
 * calls the app makes (session open/close, in-app message refresh) and only logs them: nothing is
 * sent anywhere.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy {
    private static final String TAG = "Appboy";

    private static Appboy sInstance;

    private Appboy() {
    }

    public static synchronized Appboy getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public void openSession(Activity activity) {
        Log.d(TAG, "openSession " + name(activity));
    }

    public void closeSession(Activity activity) {
        Log.d(TAG, "closeSession " + name(activity));
    }

    public void requestInAppMessageRefresh() {
        Log.d(TAG, "requestInAppMessageRefresh");
    }

    private static String name(Activity activity) {
        return activity == null ? "null" : activity.getClass().getSimpleName();
    }
}
