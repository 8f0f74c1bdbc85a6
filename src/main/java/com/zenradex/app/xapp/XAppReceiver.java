package com.zenradex.app.xapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenradex.app.App;
import com.zenradex.core.UserManager;

/**
 * Answers a sibling app's account query with the signed-in user. App enables it while someone is
 * signed in; the manifest lets only holders of XAppManager.PERMISSION send to it.
 */
public class XAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserManager userManager = App.getInstance().getUserManager();
        if (!XAppManager.ACTION_QUERY.equals(intent.getAction()) || !isOrderedBroadcast()
                || !userManager.isAuthenticated()) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt(XAppManager.EXTRA_ID, userManager.getId());
        extras.putString(XAppManager.EXTRA_NAME, userManager.getName());
        extras.putString(XAppManager.EXTRA_EMAIL, userManager.getEmail());
        setResult(Activity.RESULT_OK, null, extras);
    }
}
