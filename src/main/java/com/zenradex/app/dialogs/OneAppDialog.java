/*
 * A promotional popup in the accent dialog theme. Tapping the get button or the root view launches
 * the profile through the activity, while the cancel button only closes the popup. Both paths
 * write the current time under ExperienceManager.LAUNCH_POPUP_GET_ONE_APP in app storage, so code
 * that reads that key sees when the popup was last answered.
 */
package com.zenradex.app.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.ExperienceManager;
import com.zenradex.app.R;

public class OneAppDialog extends AppDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogAccentTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_one_app, container, false);
        // One listener is shared by the button and the root view so that both taps do exactly the
        // same thing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The timestamp is saved before launching, so it is recorded whatever the launch
                // does.
                getApp().getStorage().setLong(ExperienceManager.LAUNCH_POPUP_GET_ONE_APP, System.currentTimeMillis());
                getApp().getActivity().launchOneAppProfile(null);
            }
        };
        rootView.findViewById(R.id.get_one_app_button)
                .setOnClickListener(clickListener);
        rootView.setOnClickListener(clickListener);
        rootView.findViewById(R.id.cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Cancel writes the same key and value as accepting, so declining also
                        // counts as an answer.
                        getApp().getStorage().setLong(ExperienceManager.LAUNCH_POPUP_GET_ONE_APP, System.currentTimeMillis());
                    }
                });
        return rootView;
    }
}
