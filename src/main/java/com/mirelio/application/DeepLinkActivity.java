/*
 * Sends an app-open through the Facebook SDK's link handling, then forwards the user to
 * MainActivity. onCreate initialises the SDK, logs any App Link target URL found in the launching
 * intent, asks asynchronously for deferred link data and logs it, records an activation event, and
 * starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK. The lifecycle methods pair up: onResume and
 * onPause turn Facebook app-event tracking and Appboy in-app message registration on and off, and
 * onStart and onStop open and close the Appboy session.
 */
package com.mirelio.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import bolts.AppLinks;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

public class DeepLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the App Link, deferred link and event-logger calls below,
        // which rely on it.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_deep_link);

        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }

        // The handler runs later on its own schedule, possibly after MainActivity has already been
        // started below, and only logs the argument bundle or a null notice.
        AppLinkData.fetchDeferredAppLinkData(
                this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            Log.i("DEBUG_FACEBOOK_SDK", appLinkData.getArgumentBundle().toString());
                        } else {
                            Log.i("DEBUG_FACEBOOK_SDK", "AppLinkData is Null");
                        }
                    }
                }
        );

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_activate_app");

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each session opened here is closed in onStop, keeping the Appboy session tied to the
        // visible period.
        Appboy.getInstance(this).openSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Appboy.getInstance(this).closeSession(this);
    }
}
