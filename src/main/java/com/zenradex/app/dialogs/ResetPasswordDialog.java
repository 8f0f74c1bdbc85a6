package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Sends a password reset for an e-mail address.
 */
public class ResetPasswordDialog extends AppDialog {

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J3: reset password");
    }
}
