/*
 * Sets AppState's network-changed flag to true each time a broadcast arrives, whatever the intent
 * or the reported network state.
 */
package com.welsazo.android.streamzoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active= conn.getActiveNetworkInfo();
        NetworkInfo mobile= conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        AppState.setNetworkChanged(true);
    }
}
