/*
 * Checks sign-up and login fields one at a time, mapping the first rule a value breaks to a
 * message resource. error() is the one place a message is made, so setHideErrorMessages switches
 * every method at once. The single-space result still counts as an error because it is not null.
 */
package com.zenradex.core.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Patterns;

import com.zenradex.app.R;

/**
 * Checks sign-up and login fields. Each validate method returns null for a valid value, else the
 * error message (a single space while error messages are hidden). An empty value is an error
 * only when required.
 */
public class InputValidator {

    private static final int NAME_MIN_LENGTH = 2;
    private static final int PASSWORD_MIN_LENGTH = 6;

    private final Context context;
    private boolean hideErrorMessages;

    public InputValidator(Context context) {
        this.context = context;
    }

    public void setHideErrorMessages(boolean hide) {
        hideErrorMessages = hide;
    }

    public String validateName(String value, boolean required) {
        // Names and e-mails are trimmed before the checks, so "  a " becomes the one-letter name
        // "a" and fails the 2-character minimum.
        String name = value == null ? "" : value.trim();
        if (name.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (name.length() < NAME_MIN_LENGTH)
            return error(R.string.error_name_invalid);
        return null;
    }

    public String validateEmail(String value, boolean required) {
        String email = value == null ? "" : value.trim();
        if (email.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return error(R.string.error_email_invalid);
        return null;
    }

    public String validatePassword(String value, boolean required) {
        // The password is not trimmed: six spaces pass the length check, while "abc  " counts 5
        // characters and fails.
        if (value == null || value.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (value.length() < PASSWORD_MIN_LENGTH)
            return error(R.string.error_password_invalid);
        return null;
    }

    public String validatePasswordCopy(String password, String copy, boolean required) {
        // An empty copy that is required reports the required error before any mismatch check. For
        // example, password "secret1" with copy "secret2" gives the mismatch message.
        if (copy == null || copy.isEmpty())
            return required ? error(R.string.error_field_required) : null;
        if (!copy.equals(password))
            return error(R.string.error_password_mismatch);
        return null;
    }

    private String error(@StringRes int message) {
        return hideErrorMessages ? " " : context.getString(message);
    }
}
