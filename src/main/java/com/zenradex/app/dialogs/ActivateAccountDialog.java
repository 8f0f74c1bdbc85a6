package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.zenradex.core.web.AuthenticationResolver;

/**
 * Asks the user to activate the account. The listener gets 1 once the account is activated and
 * logged in, 2 to retry the login.
 */
public class ActivateAccountDialog extends AppDialog {

    private String email;
    private String password;
    private AuthenticationResolver.Listener listener;

    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public void setListener(AuthenticationResolver.Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J3: account activation");
    }
}
