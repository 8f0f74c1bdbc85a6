/*
 * Base for alert dialogs whose body is inflated from getLayout. Title and button texts are string
 * resource ids set before the dialog is built, for example in onCreate, and an id of 0 leaves that
 * part out. Once the dialog shows, each button gets a listener that asks onButtonClick and closes
 * only on true. onLayoutCreated runs after that, so subclasses can reach the inflated views.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.zenradex.app.R;

/**
 * Alert dialog with a title, buttons and a body inflated from getLayout(). A button click goes to
 * onButtonClick, which closes the dialog when it returns true.
 */
public abstract class AppInputDialog extends AppDialog {

    /**
     * 0 means no title, and the same holds for both button fields.
     */
    private int title;
    private int positiveButton;
    private int negativeButton;

    public void setTitle(@StringRes int title) {
        this.title = title;
    }

    public void setPositiveButton(@StringRes int positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(@StringRes int negativeButton) {
        this.negativeButton = negativeButton;
    }

    @LayoutRes
    protected abstract int getLayout();

    /** Called once the body is in the dialog. */
    protected void onLayoutCreated(Dialog dialog) {
    }

    /** which is a DialogInterface.BUTTON_* value; true closes the dialog. */
    protected boolean onButtonClick(int which) {
        return true;
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // The body is inflated by AlertDialog when the dialog is set up, so its views can only be
        // reached from onLayoutCreated, which runs on show.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme)
                .setView(getLayout());
        if (title != 0)
            builder.setTitle(title);
        if (positiveButton != 0)
            builder.setPositiveButton(positiveButton, null);
        if (negativeButton != 0)
            builder.setNegativeButton(negativeButton, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Own click listeners, so a button can keep the dialog open.
                for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    // A button whose text id was 0 was never added, so getButton gives null and
                    // that button is skipped.
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click may already have left the screen that shows the
                                // dialog (its fragment manager stopped), as leaving a code does.
                                if (onButtonClick(which))
                                    dismissAllowingStateLoss();
                            }
                        });
                    }
                }
                // Runs after both buttons are wired, each time the dialog is shown.
                onLayoutCreated(dialog);
            }
        });
        return dialog;
    }
}
