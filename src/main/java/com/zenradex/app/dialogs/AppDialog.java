/*
 * Base DialogFragment that records when any app dialog was last shown. It routes dialog creation
 * through onCreateAppDialog, whose default builds the plain DialogFragment dialog. It also gives
 * subclasses the App singleton and a way to close and navigate the current activity in one step.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenradex.app.App;

/**
 * Base of the app's dialogs. Subclasses build their dialog in onCreateAppDialog, or give the
 * content in onCreateView.
 */
public class AppDialog extends DialogFragment {

    /**
     * Static, so it is shared by every app dialog; only show(FragmentManager) updates it, not the
     * inherited show overloads.
     */
    private static long lastOpenedMillis;

    /** When a dialog was last shown, in System.currentTimeMillis() time. */
    public static long getLastOpenedMillis() {
        return lastOpenedMillis;
    }

    public void show(FragmentManager fragmentManager) {
        lastOpenedMillis = System.currentTimeMillis();
        // The class name serves as the fragment tag, so a dialog can be found by its class name in
        // the fragment manager.
        show(fragmentManager, getClass().getName());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateAppDialog(savedInstanceState);
    }

    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public App getApp() {
        return App.getInstance();
    }

    /** Closes the dialog and navigates the activity. */
    public void navigate(Fragment fragment) {
        // Dismissed first, so the dialog is closed before the activity switches fragments.
        dismiss();
        getApp().getActivity().navigate(fragment);
    }
}
