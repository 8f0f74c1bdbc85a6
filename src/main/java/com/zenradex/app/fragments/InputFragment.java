/*
 * Base for forms with optional name, email, password and password-confirmation fields.
 * initializeInputs finds whichever fields the layout has and attaches listeners to them. A field
 * that loses focus is checked as optional, while validateAll checks every present field as
 * required, and both write errors into the TextInputLayouts. handleFault maps service error faults
 * onto the same layouts. initializeInputs must run before validate, validateAll or
 * setHideErrorMessages, since these use the validator it creates.
 */
package com.zenradex.app.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zenradex.app.R;
import com.zenradex.core.util.InputValidator;
import com.zenradex.core.web.ServiceError;

public abstract class InputFragment extends AppFragment implements View.OnKeyListener, View.OnFocusChangeListener {

    protected InputValidator validator;
    protected EditText nameInput;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected EditText passwordCopyInput;
    protected TextInputLayout nameLayout;
    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    protected TextInputLayout passwordCopyLayout;
    private boolean hideErrorMessages;

    /**
     * A field missing from the layout stays null and is skipped everywhere; its layout is looked
     * up only when the field exists.
     */
    protected void initializeInputs(View view) {
        validator = new InputValidator(getContext());

        nameInput = (EditText) view.findViewById(R.id.input_name);
        emailInput = (EditText) view.findViewById(R.id.input_email);
        passwordInput = (EditText) view.findViewById(R.id.input_password);
        passwordCopyInput = (EditText) view.findViewById(R.id.input_password_copy);

        if (nameInput != null) {
            nameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_name);
            nameInput.setOnFocusChangeListener(this);
            nameInput.setOnKeyListener(this);
        }
        if (emailInput != null) {
            emailLayout = (TextInputLayout) view.findViewById(R.id.input_layout_email);
            emailInput.setOnFocusChangeListener(this);
            emailInput.setOnKeyListener(this);
        }
        if (passwordInput != null) {
            passwordLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password);
            passwordInput.setOnFocusChangeListener(this);
            passwordInput.setOnKeyListener(this);
        }
        if (passwordCopyInput != null) {
            passwordCopyLayout = (TextInputLayout) view.findViewById(R.id.input_layout_password_copy);
            passwordCopyInput.setOnFocusChangeListener(this);
            passwordCopyInput.setOnKeyListener(this);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event for normal handling.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && v instanceof EditText)
            validate((EditText) v, false);
    }

    /**
     * The rule is picked by comparing object identity with the four fields, and the confirmation
     * is checked against the password field's current text. The returned error, or null, is
     * written to the layout, and passing null to setError clears it. An input that matches none of
     * the fields returns null and leaves every layout unchanged.
     */
    protected String validate(EditText input, boolean required) {
        TextInputLayout layout = null;

        String value = input.getText().toString();
        String error = null;

        if (input == nameInput) {
            layout = nameLayout;
            error = validator.validateName(value, required);
        } else if (input == emailInput) {
            layout = emailLayout;
            error = validator.validateEmail(value, required);
        } else if (input == passwordInput) {
            layout = passwordLayout;
            error = validator.validatePassword(value, required);
        } else if (input == passwordCopyInput) {
            layout = passwordCopyLayout;
            String password = passwordInput.getText().toString();
            error = validator.validatePasswordCopy(password, value, required);
        }

        if (layout != null) {
            layout.setError(error);
        }
        return error;
    }

    /**
     * &= rather than && makes every present field get validated and show its error even after an
     * earlier failure.
     */
    protected boolean validateAll() {
        boolean success = true;
        if (emailInput != null)
            success &= validate(emailInput, true) == null;

        if (nameInput != null)
            success &= validate(nameInput, true) == null;

        if (passwordInput != null)
            success &= validate(passwordInput, true) == null;

        if (passwordCopyInput != null)
            success &= validate(passwordCopyInput, true) == null;

        return success;
    }

    protected boolean handleFault(ServiceError error) {
        boolean hasFault = false;

        // Fault 16 is checked before 4, so when both are set only the registered-email message
        // appears.
        if (emailLayout != null && error.hasFault(16)) {
            // With hideErrorMessages on, a single-space error puts the field in its error state
            // without message text.
            emailLayout.setError(hideErrorMessages ? " " : getString(R.string.error_email_registered));
            hasFault = true;
        } else if (emailLayout != null && error.hasFault(4)) {
            emailLayout.setError(hideErrorMessages ? " " : getString(R.string.error_email_invalid));
            hasFault = true;
        }

        if (passwordLayout != null && error.hasFault(32)) {
            passwordLayout.setError(hideErrorMessages ? " " : getString(R.string.error_password_invalid));
            hasFault = true;
        }

        if (nameLayout != null && error.hasFault(8)) {
            nameLayout.setError(hideErrorMessages ? " " : getString(R.string.error_name_invalid));
            hasFault = true;
        }

        // True when at least one field took a fault, which leaves the caller to handle any other
        // errors.
        return hasFault;
    }

    public void setHideErrorMessages(boolean hide) {
        hideErrorMessages = hide;
        // The validator gets the same flag so that its messages follow this setting.
        validator.setHideErrorMessages(hideErrorMessages);
    }
}
