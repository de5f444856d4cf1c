/*
 * Stand-in for the legacy Google Cloud Messaging client of Google Play services, which cannot run
 * without Play services on the device. register() hands out a local registration token (built from
 * the sender id, the package name and a random id kept for this instance) instead of asking
 * Google's servers, and getMessageType() reads the "message_type" extra of a received
 * com.google.android.c2dm.intent.RECEIVE broadcast, as GCM delivers it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";

    /** A downstream message; the type reported when a broadcast has no "message_type" extra. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** The server deleted pending messages. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** An upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;
    private final String mInstanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Register the app for the given sender and return the registration token. The same sender
     * gets the same token for as long as this instance lives.
     */
    public String register(String senderId) throws IOException {
        if (TextUtils.isEmpty(senderId)) {
            throw new IOException("INVALID_SENDER");
        }
        String token = senderId + ":" + mPackageName + ":" + mInstanceId;
        Log.d(TAG, "registered " + token);
        return token;
    }

    /**
     * The type of a received GCM broadcast, or null if the intent is not a GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
