/*
 * A simple alert whose texts travel in the fragment arguments, while the result listener is a
 * plain field set by the Builder. The Builder resolves string resources into a Bundle, create
 * copies that Bundle into a new dialog, and show adds it through AppDialog.show. Static helpers
 * cover the common one-button cases for no connection and unknown errors. Button clicks and
 * cancellation both reach the listener, if any, as a DialogInterface button constant.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.zenradex.app.R;

/**
 * Alert with a title, a message and up to two buttons. The listener gets the button
 * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling counts as BUTTON_NEGATIVE.
 */
public class MessageDialog extends AppDialog implements DialogInterface.OnClickListener {

    /**
     * Argument keys written by the Builder and read back in onCreateAppDialog.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface Listener {
        void onResult(int result);
    }

    private Listener listener;

    /**
     * One-button form with no listener, so its result is not reported.
     */
    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message, @StringRes int positiveButton) {
        return build(context).setTitle(title).setMessage(message).setPositiveButton(positiveButton).create();
    }

    public static MessageDialog create(Context context, @StringRes int title, @StringRes int message,
                                       @StringRes int positiveButton, @StringRes int negativeButton, Listener listener) {
        return build(context).setTitle(title).setMessage(message).setPositiveButton(positiveButton)
                .setNegativeButton(negativeButton).setListener(listener).create();
    }

    public static Builder build(Context context) {
        return new Builder(context);
    }

    public static void showNoConnectionDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.no_internet_connection_title, R.string.no_internet_connection_message, R.string.action_ok)
                .show(fragmentManager);
    }

    public static void showUnknownErrorDialog(Context context, FragmentManager fragmentManager) {
        create(context, R.string.unknown_error_title, R.string.unknown_error_message, R.string.action_ok)
                .show(fragmentManager);
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing argument reads as null, and AlertDialog shows no button for empty text, so the
        // one-button form has no negative button.
        return new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme)
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_POSITIVE), this)
                .setNegativeButton(args.getString(ARG_NEGATIVE), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE as AlertDialog passes it, handed on
        // unchanged.
        if (listener != null)
            listener.onResult(which);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch is reported as the negative button.
        if (listener != null)
            listener.onResult(DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * The texts are resolved through the given context when they are set.
     */
    public static class Builder {
        private final Context context;
        /**
         * Texts are stored already resolved to strings, so onCreateAppDialog reads them without
         * looking up resources.
         */
        private final Bundle args = new Bundle();
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int title) {
            args.putString(ARG_TITLE, context.getString(title));
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            // The resource is resolved here and then stored like a literal message.
            return setMessage(context.getString(message));
        }

        public Builder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(@StringRes int positiveButton) {
            args.putString(ARG_POSITIVE, context.getString(positiveButton));
            return this;
        }

        public Builder setNegativeButton(@StringRes int negativeButton) {
            args.putString(ARG_NEGATIVE, context.getString(negativeButton));
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog();
            // A copy, so the same Builder can create further dialogs and later setter calls do not
            // change one already made.
            dialog.setArguments(new Bundle(args));
            // The listener is kept only on this instance and is not part of the arguments.
            dialog.listener = listener;
            return dialog;
        }

        public void show(FragmentManager fragmentManager) {
            create().show(fragmentManager);
        }
    }
}
