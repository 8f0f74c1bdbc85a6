/*
 * Collects an e-mail address and asks the UserManager for a password reset. onCreate sets the
 * title and buttons before AppInputDialog builds the dialog, and onLayoutCreated fills the shared
 * text-input layout once it exists. Submit validates the address locally, then sends the request
 * and keeps the dialog open. The reply either swaps this dialog for a MessageDialog naming the
 * address or leaves an error under the input.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

/**
 * Sends a password reset for an e-mail address. The dialog stays until the server takes the
 * request, then says where the link went; a refusal shows on the input.
 */
public class ResetPasswordDialog extends AppInputDialog {

    private TextInputLayout inputLayout;
    private EditText input;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because AppInputDialog reads these values when it builds the dialog
        // afterwards.
        setTitle(R.string.reset_password_title);
        setPositiveButton(R.string.action_submit);
        setNegativeButton(R.string.action_cancel);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_text_input;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(R.id.input_message);
        message.setText(R.string.reset_password_message);
        message.setVisibility(View.VISIBLE);
        inputLayout = (TextInputLayout) dialog.findViewById(R.id.input_layout);
        inputLayout.setHint(getString(R.string.hint_email));
        input = (EditText) dialog.findViewById(R.id.input_text);
        // The class bit is combined with the e-mail variation, since a variation alone does not
        // select a keyboard class.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    protected boolean onButtonClick(int which) {
        // Cancel closes at once; only Submit validates and sends.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return true;
        final String email = input.getText().toString().trim();
        // validateEmail is called with true as its second argument. A null result means the
        // address passed, and passing it to setError also clears any earlier error.
        String error = new InputValidator(getContext()).validateEmail(email, true);
        inputLayout.setError(error);
        if (error != null)
            return false;
        getApp().getUserManager().resetPassword(email, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                // The dialog may already be gone when the reply arrives; in that case nothing is
                // shown.
                if (!isAdded())
                    return;
                ServiceError fault = response.getError();
                if (response.isSuccessful()) {
                    MessageDialog.build(getContext()).setTitle(R.string.reset_password_title)
                            .setMessage(getString(R.string.reset_password_sent, email))
                            .setPositiveButton(R.string.action_ok)
                            .show(getFragmentManager());
                    // Dismissed after the confirmation is handed to the same fragment manager, so
                    // the new dialog replaces this one.
                    dismiss();
                } else if (fault == ServiceError.NO_CONNECTION) {
                    inputLayout.setError(getString(R.string.no_internet_connection_message));
                } else {
                    // Fault code 4 shows the error_email_unknown text, and any other fault shows
                    // the generic error message.
                    inputLayout.setError(getString(fault.isOperationFault() && fault.hasFault(4)
                            ? R.string.error_email_unknown : R.string.unknown_error_message));
                }
            }
        });
        // Always false: the dialog stays open while the request runs, and the reply decides what
        // happens next.
        return false;
    }
}
