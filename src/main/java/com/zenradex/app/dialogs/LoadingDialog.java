/*
 * Shows a centered indeterminate ProgressBar on a translucent dialog with no title or buttons, for
 * the caller to dismiss when its work ends.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenradex.app.R;

/**
 * A spinner over the screen while a request runs; it cannot be cancelled, the caller dismisses it.
 */
public class LoadingDialog extends AppDialog {

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // Set on the fragment, so back presses and outside touches leave the dialog open.
        setCancelable(false);
        Dialog dialog = new Dialog(getContext(), R.style.AppTranslucentDialogTheme);
        FrameLayout content = new FrameLayout(getContext());
        content.addView(new ProgressBar(getContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(content);
        return dialog;
    }
}
