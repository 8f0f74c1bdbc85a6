/*
 * Lets the signed-in user change their email, name and avatar. onCreateView inflates the form,
 * wires the save and avatar controls, then fills the fields from the user manager's profile and
 * the cached avatar. Saving validates both fields locally, shows a loading dialog while
 * updateProfile runs, and on success copies the new values into the cached Profile, invalidates
 * the previous fragment and goes back; failures become message dialogs. An avatar change starts a
 * system content picker, and its result is passed on to the crop screen.
 */
package com.zenradex.app.fragments.profile.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.CropImageFragment;
import com.zenradex.app.fragments.InputFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class EditProfileFragment extends InputFragment implements View.OnClickListener {
    /**
     * Request code given to startActivityForResult; onActivityResult acts only on results that
     * carry this code.
     */
    public static final int REQUEST_PICK = 9162;

    private ImageView avatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page title is set in onCreate, before any view exists.
        setName(getString(R.string.page_title_edit_profile));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_edit_profile, container, false);
        // Runs before populateData, which writes into nameInput and emailInput.
        initializeInputs(view);

        avatar = (ImageView) view.findViewById(R.id.profile_avatar);
        view.findViewById(R.id.edit_save_button).setOnClickListener(this);
        view.findViewById(R.id.edit_change_avatar).setOnClickListener(this);
        // The avatar image and the change button both start the same picker.
        avatar.setOnClickListener(this);

        populateData();

        return view;
    }

    @Override
    public void onClick(View v) {
        // A click from any id other than these three does nothing.
        switch (v.getId()) {
            case R.id.edit_save_button:
                save();
                break;
            case R.id.profile_avatar:
            case R.id.edit_change_avatar:
                pickAvatar(getContext(), this, REQUEST_PICK);
                break;
        }
    }

    /**
     * The name comes from the Profile, but the email is read from the user manager itself.
     */
    private void populateData() {
        Profile profile = getApp().getUserManager().getProfile();
        nameInput.setText(profile.getName());
        emailInput.setText(getApp().getUserManager().getEmail());

        // Only a profile with an avatar asks the cache; if the cache returns null, the ImageView
        // keeps whatever the layout gave it.
        if (profile.hasAvatar())
            getApp().getImageManager().getAvatarFromCache(profile.getId(), new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap result) {
                if (result != null)
                    avatar.setImageBitmap(result);
            }
        });
    }

    /**
     * Messages from both fields are gathered so the user sees every problem at once; validate
     * returns null for a valid field. For example, a bad email and an empty name give a two-line
     * message, and no request is sent.
     */
    private void save() {
        String msg = "";

        String validationResult = validate(emailInput, true);
        if (validationResult != null)
            msg += validationResult + "\n";

        validationResult = validate(nameInput, true);
        if (validationResult != null)
            msg += validationResult + "\n";

        if (msg.length() != 0) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.error_input_invalid)
                    .setMessage(msg)
                    .setPositiveButton(R.string.action_ok)
                    .create()
                    .show(getChildFragmentManager());
        } else {
            // The trimmed values are the ones sent, and the same ones are later stored in the
            // Profile, so the local copy matches the request.
            final String email = emailInput.getText().toString().trim();
            final String name = nameInput.getText().toString().trim();

            // The dialog is dismissed at the start of the response, before either branch runs.
            final LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.show(getChildFragmentManager());

            getApp().getUserManager().updateProfile(email, name, null, new Response.Listener<ServiceResult>() {
                @Override
                public void onResponse(ServiceResult response) {
                    loadingDialog.dismiss();

                    // The local Profile is changed only after the server reports success; the
                    // previous fragment is invalidated before navigating back to it.
                    if (response.isSuccessful()) {
                        Profile profile = getApp().getUserManager().getProfile();
                        profile.setEmail(email);
                        profile.setName(name);

                        getApp().getActivity().invalidatePreviousFragment();
                        navigateBack();
                    } else {
                        ServiceError error = response.getError();

                        if (error.isOperationFault()) {
                            // Fault flags can combine, so faults 16 and 8 together show both
                            // messages back to back. If none of the three is set, the code falls
                            // through to the connection or unknown-error dialog.
                            String msg = "";

                            // fault codes: 16 email registered, 4 invalid email, 8 invalid name
                            if (error.hasFault(16))
                                msg += getString(R.string.error_email_registered);

                            if (error.hasFault(4))
                                msg += getString(R.string.error_email_invalid);

                            if (error.hasFault(8))
                                msg += getString(R.string.error_name_invalid);

                            if (msg.length() != 0) {
                                MessageDialog.build(getContext())
                                        .setTitle(R.string.error_input_invalid)
                                        .setMessage(msg)
                                        .setPositiveButton(R.string.action_ok)
                                        .create()
                                        .show(getChildFragmentManager());
                                // Returning here keeps the generic error dialog from also
                                // appearing.
                                return;
                            }
                        }

                        // Compared by identity against the shared constant.
                        if (error == ServiceError.NO_CONNECTION)
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        else
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            });
        }
    }

    /**
     * ACTION_GET_CONTENT with the image MIME type lets any installed app that supplies images
     * answer; if no such app exists, a toast is shown instead of an uncaught exception.
     */
    private void pickAvatar(Context context, Fragment fragment, int requestCode){
        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*");
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds aspect_x and aspect_y of 1 and 1 to the intent that the picker returned, before it
     * reaches CropImageFragment.forProfile.
     */
    private Intent setupIntent(Intent intent){
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every successful pick opens the crop screen, which saves the avatar; the user manager
        // tells of the update once the upload is done.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            navigate(CropImageFragment.forProfile(setupIntent(data)));
        }
    }
}
