/*
 * Shows the settings screen and writes each change straight to the app's SettingsManager. onCreate
 * fetches the manager and the language codes before onCreateView binds the rows. The click and
 * switch listeners then route each row: edit profile navigates, the language row opens a picker
 * whose choice goes to setLanguage, logout hands off to the user manager, and the two switches
 * store their flags.
 */
package com.zenradex.app.fragments.profile.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.ProfileActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

import java.util.Arrays;

/**
 * The user's settings: edit profile, the app's language (when localization is enabled), sound
 * effects, location, and log out.
 */
public class SettingsFragment extends AppFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fetched in onCreate and shared by every listener; each change is written through it at once,
     * with no separate save step.
     */
    private SettingsManager settings;
    /**
     * Language codes, position for position with R.array.settings_language_names: onCreateView
     * looks a name up by a code's index, and the picker maps its chosen index back to a code here.
     */
    private String[] languages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.action_settings);
        settings = getApp().getSettings();
        languages = getResources().getStringArray(R.array.settings_languages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.settings_edit_profile).setOnClickListener(this);
        view.findViewById(R.id.settings_logout).setOnClickListener(this);

        View language = view.findViewById(R.id.settings_language);
        if (getApp().isLocalizationEnabled()) {
            language.setOnClickListener(this);
            // Position of the stored code among the codes, or -1 when it is not listed; in that
            // case the raw code is shown instead of a name.
            int index = Arrays.asList(languages).indexOf(settings.getLanguage());
            ((TextView) view.findViewById(R.id.settings_language_value)).setText(index >= 0
                    ? getResources().getStringArray(R.array.settings_language_names)[index] : settings.getLanguage());
        } else {
            language.setVisibility(View.GONE);
        }

        SwitchCompat sound = (SwitchCompat) view.findViewById(R.id.settings_sound);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not call onCheckedChanged and write it back.
        sound.setChecked(settings.isSoundEnabled());
        sound.setOnCheckedChangeListener(this);
        SwitchCompat location = (SwitchCompat) view.findViewById(R.id.settings_location);
        location.setChecked(settings.isLocationEnabled());
        location.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only the sound and location switches register this listener, so any id other than sound
        // is taken as location.
        if (button.getId() == R.id.settings_sound)
            settings.setSoundEnabled(isChecked);
        else
            settings.setIsLocationEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_edit_profile:
                navigate(new EditProfileFragment());
                break;
            case R.id.settings_language:
                PickerDialog.build(getContext())
                        .setTitle(R.string.settings_language)
                        .setList(R.array.settings_language_names)
                        .setListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is an index into the displayed names; it fits the codes
                                // array because the two arrays line up.
                                setLanguage(languages[which]);
                            }
                        })
                        .create().show(getChildFragmentManager());
                break;
            case R.id.settings_logout:
                // On success the user manager tells of state 0, and the activity starts over.
                getApp().getUserManager().logout(new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult response) {
                        // Nothing to show on success, and no dialog once the fragment is gone,
                        // since the dialogs need its context and child fragment manager.
                        if (response.isSuccessful() || !isAlive())
                            return;
                        if (response.getError() == ServiceError.NO_CONNECTION)
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        else
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                });
                break;
        }
    }

    /** Applies the language and starts the app over in it; courses come in the app's language. */
    private void setLanguage(String language) {
        // Picking the current language again does nothing, which avoids a needless restart.
        if (language.equals(settings.getLanguage()))
            return;
        settings.setLanguage(language);
        getApp().setApplicationLanguage();
        if (settings.shouldResetCourse())
            getApp().resetCourse();
        FragmentActivity activity = getActivity();
        // The activity is finished and a new ProfileActivity started, so the screens are built
        // again with the new language's resources.
        activity.finish();
        activity.startActivity(new Intent(activity, ProfileActivity.class));
    }
}
