/*
 * Wraps an AlertDialog in an AppDialog, configured through the nested Builder. The Builder
 * collects the title, message, button texts, an array resource or adapter for list items, a custom
 * title view and a click listener. Builder.create hands itself to a new PickerDialog, and
 * onCreateAppDialog copies those fields into an AlertDialog.Builder when the dialog is needed.
 * Button and item clicks reach this fragment's onClick, which passes them to the Builder's
 * listener.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.zenradex.app.R;

public class PickerDialog extends AppDialog implements DialogInterface.OnClickListener {

    /**
     * Set by Builder.create and read again on each click. When it is null the AlertDialog gets no
     * title, message, buttons or list.
     */
    private Builder builder;

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme);
        if (builder != null) {
            dialogBuilder.setTitle(builder.title);
            dialogBuilder.setMessage(builder.message);
            // Both buttons are registered with whatever text the Builder holds, including null if
            // none was set.
            dialogBuilder.setPositiveButton(builder.positiveButton, this);
            dialogBuilder.setNegativeButton(builder.negativeButton, this);
            // 0 is listRes's unset default, so no array items are added unless setList was called.
            if (builder.listRes != 0) {
                dialogBuilder.setItems(builder.listRes, this);
            }
            if (builder.adapter != null) {
                // Applied after the array resource, on the same AlertDialog.Builder.
                dialogBuilder.setAdapter(builder.adapter, this);
            }
            if (builder.customTitleView != null) {
                dialogBuilder.setCustomTitle(builder.customTitleView);
            }
        }
        return dialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closing on detach keeps the dialog from outliving its host activity, which may have
        // saved its state by then (a rotation).
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Forward the click to the listener on a later message loop pass
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Builder and listener are checked when the runnable runs, not when the click
                // happens. which is the button constant or the tapped item's index, as AlertDialog
                // passes it.
                if (builder != null && builder.listener != null)
                    builder.listener.onClick(dialog, which);
            }
        });
    }

    /**
     * Shorthand for new Builder(context).
     */
    public static Builder build(Context context) {
        return new Builder(context);
    }

    /**
     * Chainable configuration holder. Every setter stores a value and returns this, and the dialog
     * reads the values later, not at create time.
     */
    public static class Builder {

        private String title;
        private String message;
        private String positiveButton;
        private String negativeButton;
        private DialogInterface.OnClickListener listener;
        private ListAdapter adapter;
        private int listRes;
        private View customTitleView;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setMessage(String message) { this.message = message; return this; }

        public Builder setPositiveButton(String positiveButton) { this.positiveButton = positiveButton; return this; }

        public Builder setNegativeButton(String negativeButton) { this.negativeButton = negativeButton; return this; }

        public Builder setList(@ArrayRes int listRes) {
            this.listRes = listRes;
            return this;
        }

        /**
         * The resource overloads resolve text at once with the builder's context and overwrite any
         * string set earlier through the String overloads.
         */
        public Builder setTitle(@StringRes int titleRes) { this.title = context.getString(titleRes); return this; }

        public Builder setMessage(@StringRes int messageRes) { this.message = context.getString(messageRes); return this; }

        public Builder setPositiveButton(@StringRes int positiveButtonRes) { this.positiveButton = context.getString(positiveButtonRes); return this; }

        public Builder setNegativeButton(@StringRes int negativeButtonRes) { this.negativeButton = context.getString(negativeButtonRes); return this; }

        public Builder setListener(DialogInterface.OnClickListener listener) { this.listener = listener; return this; }

        public Builder setAdapter(ListAdapter adapter) { this.adapter = adapter; return this; }

        public Builder setCustomTitleView(View customTitleView) { this.customTitleView = customTitleView; return this; }

        /**
         * Each call makes a new dialog that shares this Builder, so setter calls made afterwards
         * still affect the dialogs.
         */
        public PickerDialog create() {
            PickerDialog dialog = new PickerDialog();
            dialog.builder = this;
            return dialog;
        }

        public void show(FragmentManager fragmentManager) {
            // Creates a fresh dialog and shows it in the given FragmentManager.
            create().show(fragmentManager);
        }
    }
}
