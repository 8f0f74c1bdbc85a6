/*
 * Shows a dialog with one text field whose title, message, hint, first value and buttons come from
 * the arguments Bundle that Builder fills. onCreate applies the title and buttons. onLayoutCreated
 * sets up the field and opens the soft keyboard. onButtonClick tests the value against the
 * validators before handing it to the Listener. Validators and the listener live only in fields,
 * not in the arguments, so they must be set on each instance and are gone when the dialog is
 * recreated.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Asks for a text. Its layout holds the EditText input_text inside the TextInputLayout
 * input_layout; the positive button submits once every validator finds its pattern in the value.
 */
public class TextInputDialog extends AppInputDialog {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HINT = "hint";
    private static final String ARG_VALUE = "value";
    private static final String ARG_SELECT_VALUE = "select_value";
    private static final String ARG_MULTILINE = "multiline";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public static abstract class Listener {
        public abstract void onSubmit(String value);

        /** The negative button, or the dialog cancelled. */
        public void onCancel() {
        }

        public void onDestroy() {
        }
    }

    /**
     * Parallel to validatorErrors: the pattern at index i goes with the message at index i, and
     * addValidator keeps both lists in step.
     */
    private final List<Pattern> validators = new ArrayList<>();
    private final List<String> validatorErrors = new ArrayList<>();
    private Listener listener;
    private EditText input;
    private TextInputLayout inputLayout;

    /**
     * Builds this class itself; a subclass passes its own class to the Builder constructor to get
     * instances of its type.
     */
    public static Builder<? extends TextInputDialog> build(Context context) {
        return new Builder<>(TextInputDialog.class, context);
    }

    /**
     * Validators run in the order they were added, and only the first one that fails shows its
     * message.
     */
    public void addValidator(Pattern pattern, String errorMessage) {
        validators.add(pattern);
        validatorErrors.add(errorMessage);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A key the Builder never set reads back as 0, so an unset title or button is passed on as
        // 0.
        setTitle(args.getInt(ARG_TITLE));
        setPositiveButton(args.getInt(ARG_POSITIVE));
        setNegativeButton(args.getInt(ARG_NEGATIVE));
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_text_input;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        Bundle args = getArguments();
        inputLayout = (TextInputLayout) dialog.findViewById(R.id.input_layout);
        input = (EditText) dialog.findViewById(R.id.input_text);
        TextView message = (TextView) dialog.findViewById(R.id.input_message);
        if (message != null) {
            // A message id of 0 means no message, and the view is hidden.
            message.setVisibility(args.getInt(ARG_MESSAGE) != 0 ? View.VISIBLE : View.GONE);
            if (args.getInt(ARG_MESSAGE) != 0)
                message.setText(args.getInt(ARG_MESSAGE));
        }
        if (args.getInt(ARG_HINT) != 0)
            inputLayout.setHint(getString(args.getInt(ARG_HINT)));
        if (args.getBoolean(ARG_MULTILINE)) {
            input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(3);
        }
        // The first value goes in only while the field is empty, so text the field already holds
        // is not overwritten.
        if (input.getText().length() == 0 && args.getString(ARG_VALUE) != null)
            input.setText(args.getString(ARG_VALUE));
        // Either the whole value is selected, ready to be typed over, or the caret goes to its
        // end.
        if (args.getBoolean(ARG_SELECT_VALUE))
            input.selectAll();
        else
            input.setSelection(input.getText().length());
        getApp().showSoftKeyboard(input);
    }

    @Override
    protected boolean onButtonClick(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String value = input.getText().toString();
            for (int i = 0; i < validators.size(); i++) {
                // find() looks for the pattern anywhere in the value, so a pattern must be
                // anchored to test the whole value; for example "\\d" passes "ab1", but "^\\d+$"
                // does not.
                if (!validators.get(i).matcher(value).find()) {
                    inputLayout.setError(validatorErrors.get(i));
                    // Returning here skips both the listener and the base class, so nothing is
                    // submitted while the error shows.
                    return false;
                }
            }
            if (listener != null)
                listener.onSubmit(value);
        } else if (listener != null) {
            listener.onCancel();
        }
        return super.onButtonClick(which);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling without a button, e.g. by back, also reports onCancel to the listener.
        super.onCancel(dialog);
        if (listener != null)
            listener.onCancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null)
            listener.onDestroy();
    }

    /**
     * Sets up a dialog of class T, which needs a public no-argument constructor.
     */
    public static class Builder<T extends TextInputDialog> {
        private final Class<T> dialogClass;
        /**
         * Holds every option until create(); each setter writes one key and returns the builder
         * for chaining.
         */
        private final Bundle args = new Bundle();

        public Builder(Class<T> dialogClass, Context context) {
            this.dialogClass = dialogClass;
        }

        public Builder<T> setTitle(@StringRes int title) {
            args.putInt(ARG_TITLE, title);
            return this;
        }

        public Builder<T> setMessage(@StringRes int message) {
            args.putInt(ARG_MESSAGE, message);
            return this;
        }

        public Builder<T> setHint(@StringRes int hint) {
            args.putInt(ARG_HINT, hint);
            return this;
        }

        public Builder<T> setValue(String value) {
            args.putString(ARG_VALUE, value);
            return this;
        }

        public Builder<T> setSelectValue(boolean selectValue) {
            args.putBoolean(ARG_SELECT_VALUE, selectValue);
            return this;
        }

        public Builder<T> setMultiline(boolean multiline) {
            args.putBoolean(ARG_MULTILINE, multiline);
            return this;
        }

        public Builder<T> setPositiveButton(@StringRes int positiveButton) {
            args.putInt(ARG_POSITIVE, positiveButton);
            return this;
        }

        public Builder<T> setNegativeButton(@StringRes int negativeButton) {
            args.putInt(ARG_NEGATIVE, negativeButton);
            return this;
        }

        public T create() {
            T dialog;
            try {
                dialog = dialogClass.newInstance();
            } catch (Exception e) {
                // Any failure to instantiate, such as an abstract class or a constructor that
                // isn't public, is rethrown unchecked with the class name.
                throw new IllegalStateException("cannot create " + dialogClass.getName(), e);
            }
            // A copy is handed over, so later setter calls on the same builder don't change a
            // dialog already created.
            dialog.setArguments(new Bundle(args));
            return dialog;
        }
    }
}
