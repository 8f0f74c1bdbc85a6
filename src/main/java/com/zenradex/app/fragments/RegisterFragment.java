/*
 * Runs the sign-up form. onViewCreated sets up the inherited inputs and the button. onClick
 * validates the inputs, shows a loading dialog and passes the trimmed values to the user manager's
 * register; the response listener closes the dialog and then either goes on through
 * returnFromRegister or shows a dialog for the error. returnFromRegister branches on the splash
 * flag that forSplash sets: without it the screen pops twice, and with it the app's user
 * components are initialized before navigating, with a retry dialog that runs the same step again.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

/**
 * Sign up with name, e-mail and password (typed twice). A new account is signed in at once, and
 * the screen goes on as the login screen that opened it does after a login.
 */
public class RegisterFragment extends InputFragment implements View.OnClickListener {
    /**
     * Boolean argument key; a missing argument bundle or a false value means the screen was opened
     * from a login screen.
     */
    private static final String ARG_SPLASH = "splash";

    /**
     * Sign up opened from the startup splash.
     */
    public static RegisterFragment forSplash() {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(new BundleBuilder().putBoolean(ARG_SPLASH, true).toBundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_register);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeInputs(view);
        view.findViewById(R.id.register_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Nothing is sent, and no loading dialog appears, while any input fails validation.
        if (!validateAll())
            return;
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        // Trimmed as the login trims them, so that the same typing logs in later.
        getApp().getUserManager().register(nameInput.getText().toString().trim(),
                emailInput.getText().toString().trim(), passwordInput.getText().toString().trim(),
                new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult response) {
                        loadingDialog.dismiss();
                        ServiceError error = response.getError();
                        if (response.isSuccessful()) {
                            returnFromRegister();
                        } else if (error == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        } else if (!error.isOperationFault() || !handleFault(error)) {
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                        }
                    }
                });
    }

    /**
     * From the splash, on as SplashLoginFragment.returnFromLogin goes; from a login screen, back to
     * where that screen was opened, as it goes after a login.
     */
    protected void returnFromRegister() {
        // Two navigateBack calls leave both this screen and the login screen beneath it.
        if (getArguments() == null || !getArguments().getBoolean(ARG_SPLASH)) {
            navigateBack();
            navigateBack();
            return;
        }
        getApp().initializeUserComponents(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                if (getApp().isOneApp())
                    navigate(new FollowFragment());
                else
                    navigateHome();
            }

            @Override
            public void onError() {
                // The listener ignores which button was pressed, so closing the dialog by any
                // button runs returnFromRegister and the initialization again.
                MessageDialog.build(getContext())
                        .setTitle(R.string.no_internet_connection_title)
                        .setMessage(R.string.no_internet_connection_message)
                        .setPositiveButton(R.string.action_retry)
                        .setListener(new MessageDialog.Listener() {
                            @Override
                            public void onResult(int button) {
                                returnFromRegister();
                            }
                        })
                        .show(getChildFragmentManager());
            }
        });
    }
}
