/*
 * Tutorial alert that explains the navigation menu. Its open button runs the Runnable given to
 * create, and OK only closes it.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.zenradex.app.R;

/**
 * Points the user to the navigation menu; its button opens the menu.
 */
public class NavigationTutorialDialog extends AppDialog {

    /**
     * Kept in a field and not in the arguments; when it is null, the open button only closes the
     * dialog.
     */
    private Runnable onOpenMenu;

    public static NavigationTutorialDialog create(Runnable onOpenMenu) {
        NavigationTutorialDialog dialog = new NavigationTutorialDialog();
        dialog.onOpenMenu = onOpenMenu;
        return dialog;
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext(), R.style.AppDialogAccentTheme)
                .setTitle(R.string.navigation_tutorial_title)
                .setMessage(R.string.navigation_tutorial_message)
                .setPositiveButton(R.string.navigation_tutorial_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes the dialog after this handler either way.
                        if (onOpenMenu != null)
                            onOpenMenu.run();
                    }
                })
                .setNegativeButton(R.string.action_ok, null)
                .create();
    }
}
