/*
 * Prompts for account activation and reports one outcome through an
 * AuthenticationResolver.Listener: 1 after a successful login, 2 when the caller should retry its
 * own login, and 0 on cancel. The Continue handler is attached only after the dialog shows, so a
 * click does not close the dialog by itself. With credentials set, Continue logs in through the
 * UserManager, and the dialog closes only once the result settles the outcome.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;

/**
 * Asks the user to activate the account. The listener gets 1 once the account is activated and
 * logged in, 2 to retry the login, 0 when the user cancels.
 */
public class ActivateAccountDialog extends AppDialog {

    /**
     * Stays null unless setCredentials gave an address, and proceed checks it to pick between
     * logging in here and handing back 2.
     */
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
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme)
                .setTitle(R.string.activate_title)
                .setMessage(R.string.activate_message)
                .setPositiveButton(R.string.action_continue, null)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The Cancel button reports 0, the same result onCancel gives for a back
                        // press.
                        finish(0);
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Its own click listener, so that the dialog stays while the account is not active.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        proceed(dialog);
                    }
                });
            }
        });
        return dialog;
    }

    /** With the credentials, logs in; without them (a stored login), the caller retries. */
    private void proceed(final AlertDialog dialog) {
        if (email == null) {
            finish(2);
            return;
        }
        getApp().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                // The reply can come after the dialog has been closed or its screen left; in that
                // case nothing is shown or reported.
                if (!isAdded())
                    return;
                // On success the account is active and logged in, so the caller gets 1.
                if (response.isSuccessful()) {
                    finish(1);
                } else if (response.getError().isOperationFault() && response.getError().hasFault(2)) {
                    // Fault code 2 keeps the dialog open and replaces its message with the pending
                    // text, so the user can press Continue again.
                    dialog.setMessage(getString(R.string.activate_pending));
                } else {
                    // Any other fault is the login's to show.
                    finish(2);
                }
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch reports 0, like the Cancel button.
        if (listener != null)
            listener.onResult(0);
    }

    private void finish(int result) {
        // Closed before the listener runs, for every outcome reported through here.
        dismiss();
        if (listener != null)
            listener.onResult(result);
    }
}
