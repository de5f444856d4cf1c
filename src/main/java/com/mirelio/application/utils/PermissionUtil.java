package com.mirelio.application.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Tells which step of a runtime permission request applies: granted, to be asked for the
 * first time, denied before (explain and ask again) or denied for good ("never ask again").
 */
public class PermissionUtil {

    public interface PermissionAskListener {
        void onPermissionAsk();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    private PermissionUtil() {}

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (Preferences.isFirstTimeAskingPermission(activity, permission)) {
            Preferences.firstTimeAskingPermission(activity, permission, false);
            listener.onPermissionAsk();
        } else {
            // Not the first request and no rationale to show: the user chose "never ask again"
            listener.onPermissionDisabled();
        }
    }
}
