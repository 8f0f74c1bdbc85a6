/*
 * A TextInputDialog with its own layout that adds a public switch. build returns the generic
 * Builder bound to this class, and isPublicChecked reads the switch.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.zenradex.app.R;

public class SaveCodeDialog extends TextInputDialog {

    private SwitchCompat publicSwitch;

    @Override
    protected int getLayout() {
        return R.layout.dialog_save_code;
    }

    public static Builder<SaveCodeDialog> build(Context context) {
        return new Builder<>(SaveCodeDialog.class, context);
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        // The base setup runs first. publicSwitch stays null until this method runs, so
        // isPublicChecked must be called only after the layout is created.
        super.onLayoutCreated(dialog);
        publicSwitch = (SwitchCompat) dialog.findViewById(R.id.public_switch);
    }

    public boolean isPublicChecked() {
        return publicSwitch.isChecked();
    }
}
