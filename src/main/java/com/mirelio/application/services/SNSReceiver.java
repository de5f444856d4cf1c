/*
 * A BroadcastReceiver that turns GCM receive broadcasts into a notification that opens
 * MainActivity. The text comes from the "default" extra. Send-error and deleted message types are
 * only logged. Messages of 44 or more characters get an expanded big-text style on Jelly Bean and
 * later, and shorter ones a plain notification. Both kinds use notification id 0, so a new message
 * replaces the one shown before.
 */
package com.mirelio.application.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;

public class SNSReceiver extends BroadcastReceiver {

    private static final String TAG = SNSReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        Log.d(TAG, "Received broadcast");

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Only the GCM receive action is handled. Any other action is logged and dropped.
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            showNotification(context, intent);
        } else {
            Log.d(TAG, "Received unknown action " + action);
        }
    }

    private void showNotification(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // GCM classifies the broadcast as a send error, a deleted-messages notice or a normal
        // message.
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();
        if (messageType == null || extras == null) {
            return;
        }

        if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {
            Log.d(TAG, "; Error: " + extras.toString());
        } else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {
            Log.d(TAG, "; Delete: " + extras.toString());
        } else {

            Log.d(TAG, "Received message " + extras.toString());

            // A normal message without a "default" string shows nothing and is logged as
            // incomplete.
            String msg = extras.getString("default");
            if (msg != null) {

                Intent newIntent = new Intent(context, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward with
                // the activities above it cleared. It receives the intent through onNewIntent
                // instead of a new instance being created.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The current time truncated to an int serves as the request code.
                // FLAG_CANCEL_CURRENT cancels any matching pending intent before a fresh one is
                // created.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, (int) System.currentTimeMillis(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // For example, a 60-character message shows big-text on API 16 and later, but a
                // plain notification on API 15. A 20-character message is always plain.
                if(msg.length() >= 44) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        showNotification(context, contentIntent, msg);
                    } else {
                        showBigNotification(context, contentIntent, msg);
                    }
                } else {
                    showNotification(context, contentIntent, msg);
                }
            } else {
                Log.e(TAG, "Incomplete push notification: " + extras);
            }

        }

        // Reached for error, deleted and normal types, but skipped by the early return when the
        // message type or the extras are null.
        setResultCode(Activity.RESULT_OK);
    }

    private void showNotification(Context context, PendingIntent contentIntent, String msg) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any notification already shown from this receiver instead of
        // adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }

    private void showBigNotification(Context context, PendingIntent contentIntent, String msg) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    private int getNotificationIcon() {
        // API 21 and later use the material-style icon. Older versions use the regular push icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.push_icon_material : R.drawable.push_icon;
    }


}
