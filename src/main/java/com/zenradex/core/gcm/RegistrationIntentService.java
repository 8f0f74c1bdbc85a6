package com.zenradex.core.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Registers the device for push messages.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("J22: push registration");
    }
}
