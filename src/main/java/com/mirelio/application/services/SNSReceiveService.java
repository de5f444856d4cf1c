/*
 * A service that, when created, registers the device with GCM on a background thread and
 * subscribes the token with the Manabook server. Registration stops early if GCM returns no token,
 * the token matches the saved one, or the user is not logged in or has no language set. The token
 * is saved only after subscribing, so each later creation of the service tries again until one
 * subscription gets through.
 */
package com.mirelio.application.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirelio.application.BuildConfig;
import com.mirelio.application.utils.Preferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.ManabookServer;
import jp.co.prirevia.manabook.api.util.Constants;

public class SNSReceiveService extends Service {

    private static final String TAG = SNSReceiveService.class.getSimpleName();
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

    private ManabookServer mServer;
    private GoogleCloudMessaging gcm;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // This overload also passes a fixed client identification string along with the
            // endpoint.
            mServer = ManabookFactory.newServerInstance(this, new URL(BuildConfig.MANABOOK_ENDPOINT), "Storyshelf 2.7.0.1",
                    false);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid manabook endpoint " + BuildConfig.MANABOOK_ENDPOINT);
        }

        gcm = GoogleCloudMessaging.getInstance(getBaseContext());

        // Send the registration to server in a separate thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
    }

    public void register() {
        try {
            String token = gcm.register(PROJECT_ID);
            if (token == null) {
                Log.w(TAG, "GCM token is null, push notifications will not work for this device");
                return;
            }
            String savedToken = Preferences.getGCMToken(this);
            // If the token matches the one saved after the last subscription, the device is
            // already subscribed and the server is not called again.
            if (token.equals(savedToken)) {
                Log.w(TAG, "GCM already registered and ready to receive push notifications");
                return;
            }
            String android_id = Constants.getDeviceId(this);
            String locale = Preferences.getLanguage(this);
            String authToken = Preferences.getAuthToken(this);

            // These early returns leave the saved token unchanged, so the next creation of the
            // service attempts the subscription again.
            if(authToken == null) {
                Log.i(TAG, "Not logged yet, cannot subscribe to sns");
                return;
            }
            if(locale == null) {
                Log.i(TAG, "Locale not set, cannot subscribe to sns");
                return;
            }
            Log.i(TAG, "GCM subscribe  " + android_id + " - " + token + " - " + locale);
            mServer.subscribeDevice(android_id, token, locale, authToken);
            // Stored only after subscribeDevice returns, so the equality check above skips the
            // server only for a token that has been subscribed.
            Preferences.setGCMToken(this, token);
        } catch (IOException ex) {
            Log.i("GCM registration error", ex.getMessage());
            sendCrashlyticsEvent("IOException");
        } catch (SecurityException se) {
            Log.e("GCM registration error", se.getMessage());
            sendCrashlyticsEvent("SecurityException");
        }
    }

    public void sendCrashlyticsEvent(String reason) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
