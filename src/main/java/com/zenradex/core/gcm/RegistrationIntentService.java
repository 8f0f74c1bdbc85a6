/*
 * Fetches this app instance's push token on the IntentService worker thread, then posts a Runnable
 * to the main looper that sends it to the server with the SetPushToken action. The token is read
 * first and handed over only when the fetch succeeded; a failed fetch is logged and ends the call
 * with nothing sent.
 */
package com.zenradex.core.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.crittercism.app.Crittercism;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.io.IOException;

/**
 * Registers the device for push messages: takes this app instance's GCM token for the app's sender
 * and hands it to the server, which keeps it for the signed-in account.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The name given to IntentService is used to name its worker thread.
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String token;
        try {
            // getToken blocks on network I/O, which is why it runs here in onHandleIntent and not
            // on the main thread.
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            Crittercism.logHandledException(e);
            // With no token there is nothing to register; no retry is scheduled here and no
            // request is made.
            return;
        }
        // This runs on the service's own thread; the web service is used from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No listener is passed, so the server's answer is not looked at here.
                App.getInstance().getWebService().request(ServiceResult.class, "SetPushToken",
                        ParamMap.create().add("token", token), null);
            }
        });
    }
}
