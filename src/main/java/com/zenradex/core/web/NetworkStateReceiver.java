/*
 * On any broadcast, checks the active network and, if it is connected, asks the progress manager
 * to sync again.
 */
package com.zenradex.core.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenradex.app.App;

/**
 * Enabled by App while progress is waiting for a connection; when one comes back, the progress
 * is synced again.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Null info means there is no active network; both that and a network that is not yet
        // connected are ignored.
        if (info != null && info.isConnected())
            App.getInstance().getProgressManager().sync();
    }
}
