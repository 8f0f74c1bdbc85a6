/*
 * Builds a fresh storage, web service and user manager on every broadcast, and answers only
 * ordered broadcasts while a user is signed in. A query gets back the id, name and email. A
 * session request gets the session id only when the id it carries matches the signed-in user. The
 * answer goes back as result extras with RESULT_OK, which the sender reads from the ordered
 * broadcast's final result.
 */
package com.zenradex.app.xapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenradex.core.StorageService;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.WebService;

/**
 * Answers a sibling app's account query with the signed-in user, and its session request for that
 * user with the session. App enables it while someone is signed in; the manifest lets only holders
 * of XAppManager.PERMISSION send to it. The user and the session are those its own app keeps in its
 * storage.
 */
public class XAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StorageService storage = new StorageService(context);
        WebService webService = new WebService(context, storage, null, null, null);
        UserManager userManager = new UserManager(webService, storage);
        // Result extras can reach the sender only through an ordered broadcast, so anything else,
        // or having no signed-in user, leaves the result as the sender started it.
        if (!isOrderedBroadcast() || !userManager.isAuthenticated()) {
            return;
        }
        Bundle extras = new Bundle();
        if (XAppManager.ACTION_QUERY.equals(intent.getAction())) {
            extras.putInt(XAppManager.EXTRA_ID, userManager.getId());
            extras.putString(XAppManager.EXTRA_NAME, userManager.getName());
            extras.putString(XAppManager.EXTRA_EMAIL, userManager.getEmail());
        } else if (XAppManager.ACTION_SESSION.equals(intent.getAction())
                && intent.getIntExtra(XAppManager.EXTRA_ID, 0) == userManager.getId()) {
            extras.putString(XAppManager.EXTRA_SESSION, webService.getSessionId());
        } else {
            // Unknown actions and session requests for another id return before setResult, so the
            // sender keeps its own initial result code.
            return;
        }
        setResult(Activity.RESULT_OK, null, extras);
    }
}
