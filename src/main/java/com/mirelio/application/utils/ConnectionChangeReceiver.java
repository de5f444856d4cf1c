/*
 * Handles connectivity broadcasts by reading the current network state from the system
 * connectivity service, then posting either a disabled or an active internet connection event on
 * the shared EventBus instance.
 */
package com.mirelio.application.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mirelio.application.events.ActiveInternetConnectionEvent;
import com.mirelio.application.events.DisabledInternetConnectionEvent;
import com.mirelio.application.events.EventBus;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        android.net.NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        EventBus bus = EventBus.getInstance();

        bus.register(this);

        // Reports disabled only when there is no active network and the mobile network is absent
        // or not connected. For example, no active network with a connected mobile network still
        // posts the active event.
        if (activeNetInfo == null && (mobNetInfo == null || !mobNetInfo.isConnected())) {
            bus.post(new DisabledInternetConnectionEvent());
        } else {
            bus.post(new ActiveInternetConnectionEvent());
        }
    }
}
