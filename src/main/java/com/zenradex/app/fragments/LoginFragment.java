/*
 * Login screen that sends the typed email and password, or a social access token, to the user
 * manager and either navigates back on success or shows a dialog chosen by the kind of failure. On
 * the first navigation, when the user manager reports accounts available, an account picker (the
 * xapp views) is shown in place of the form; skipping or cancelling it cross-fades to the form,
 * and completing it leaves the screen. The view fields captured in onViewCreated are shared by the
 * picker animation, the picker list layout and the orientation handler. isLoginFragment, set in
 * onCreateView, gates all picker handling.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ResetPasswordDialog;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.ServiceError;

public class LoginFragment extends XAppFragment implements View.OnClickListener {

    /**
     * Reported through isMenuEnabled(); only createBackStackAware turns it off.
     */
    private boolean isMenuEnabled = true;

    /**
     * Set to true in onCreateView, before onViewCreated reads it; picker views are looked up, and
     * picker callbacks react, only while it is true.
     */
    protected boolean isLoginFragment;

    /**
     * Null until onViewCreated runs, which is why onOrientationChange checks it.
     */
    private View card;

    /**
     * The form and the picker occupy the same screen; hideXApp swaps which one is visible.
     */
    private View loginRoot;
    private View xAppRoot;

    /**
     * Assigned only when isLoginFragment is true; updateXAppAlignment rewrites their layout
     * params.
     */
    private View xAppHeader;
    private View xAppList;
    private View xAppFooter;

    @Override
    public boolean isMenuEnabled() {
        return isMenuEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isLoginFragment = true;
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        card = view.findViewById(R.id.card);
        loginRoot = view.findViewById(R.id.login_root);
        xAppRoot = view.findViewById(R.id.xapp_root);

        initializeInputs(view);

        Button btnSingIn = (Button) view.findViewById(R.id.login_button);
        Button btnRegister = (Button) view.findViewById(R.id.login_register);
        Button btnForgotPass = (Button) view.findViewById(R.id.login_forgot_password);
        Button btnFacebook = (Button) view.findViewById(R.id.login_facebook);
        Button btnGooglePlus = (Button) view.findViewById(R.id.login_google);

        btnSingIn.setOnClickListener(this);
        btnForgotPass.setOnClickListener(this);
        // Only the register button is null-checked; the other four buttons are dereferenced
        // directly and would throw if the layout lacked them.
        if (btnRegister != null)
            btnRegister.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnGooglePlus.setOnClickListener(this);

        view.findViewById(R.id.login_layout).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getApp().hideSoftKeyboard();
                }
            }
        });

        if (isLoginFragment) {
            xAppHeader = view.findViewById(R.id.xapp_header);
            xAppList = view.findViewById(R.id.xapp_list);
            xAppFooter = view.findViewById(R.id.xapp_footer);
            view.findViewById(R.id.xapp_skip_button).setOnClickListener(this);
            // The picker replaces the form only when both conditions hold; queryXApp fills it.
            // Otherwise the picker is removed from layout and the form keeps its layout
            // visibility.
            if (isInitialNavigation() && getApp().getUserManager().isXAppAvailable()) {
                loginRoot.setVisibility(View.GONE);
                xAppRoot.setVisibility(View.VISIBLE);
                queryXApp();
            } else {
                xAppRoot.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_facebook:
                connectFacebook();
                break;
            case R.id.login_google:
                connectGoogle();
                break;
            case R.id.login_layout:
                getApp().hideSoftKeyboard();
                break;
            case R.id.login_button:
                login();
                break;
            case R.id.login_forgot_password:
                new ResetPasswordDialog().show(getChildFragmentManager());
                break;
            case R.id.login_register:
                navigate(new RegisterFragment());
                break;
            case R.id.xapp_skip_button:
                hideXApp();
                break;
        }
    }

    /**
     * Does nothing unless validateAll passes. The loading dialog stays up until the single
     * response arrives, and every outcome dismisses it before showing anything else.
     */
    private void login() {
        if (validateAll()) {
            final LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.show(getChildFragmentManager());
            // Both values are trimmed, so leading or trailing spaces in the password are not sent.
            final String email = emailInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();
            getApp().getUserManager().login(email, password, new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult response) {
                    loadingDialog.dismiss();
                    if (response.isSuccessful()) {
                        returnFromLogin();
                    } else {
                        ServiceError error = response.getError();
                        // Operation faults are checked in order: wrong credentials, then
                        // activation, then the inherited handleFault; the first one that handles
                        // the error returns. Unhandled faults and all other errors fall through to
                        // the connection check.
                        if (error.isOperationFault()) {
                            // fault 1: wrong credentials
                            if (error.hasFault(1)) {
                                MessageDialog.create(
                                        getContext(),
                                        R.string.login_error_popup_title,
                                        R.string.error_wrong_credentials,
                                        R.string.action_ok)
                                        .show(getChildFragmentManager());
                                return;
                            }
                            if (handleActivationError(error, email, password)) {
                                return;
                            }
                            if (handleFault(error)) {
                                return;
                            }
                        }
                        // Compared by identity against the shared constant, so only that exact
                        // instance gets the no-connection dialog; anything else gets the generic
                        // error dialog.
                        if (error == ServiceError.NO_CONNECTION) {
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        } else {
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true, after showing the activation dialog, only for fault 2, so login() stops there;
     * false lets login() continue its checks.
     */
    private boolean handleActivationError(ServiceError error, String email, String password) {
        // fault 2: account needs activation
        if (error.hasFault(2)) {
            ActivateAccountDialog dialog = new ActivateAccountDialog();
            dialog.setCredentials(email, password);
            dialog.setListener(new AuthenticationResolver.Listener() {
                @Override
                public void onResult(int result) {
                    switch (result) {
                        // Result 1 is treated as a finished sign-in; 2 retries the login; any
                        // other result leaves the screen as is.
                        case 1:
                            returnFromLogin();
                            break;
                        case 2:
                            // Retries from the current input fields and revalidates them, not from
                            // the captured email and password.
                            login();
                            break;
                    }
                }
            });
            dialog.show(getChildFragmentManager());
            return true;
        }
        return false;
    }

    @Override
    protected void onXAppCompleted() {
        super.onXAppCompleted();
        // A completed picker signs the user in, so the screen is left as after a normal login.
        returnFromLogin();
    }

    @Override
    protected void onXAppCancelled() {
        super.onXAppCancelled();
        // Picker cancellation reveals the form only on this screen; otherwise only the inherited
        // handling runs.
        if (isLoginFragment) {
            hideXApp();
        }
    }

    private void hideXApp() {
        // Offset is a tenth of the picker's height: the picker fades while rising by it and the
        // form fades in while dropping from it to 0. Both run for 300 ms at the same time.
        final int translate = xAppRoot.getHeight() / 10;
        ViewCompat.animate(xAppRoot)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(0)
                .translationY(-translate)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Set only when the fade ends, so the picker drops out of layout and stops
                        // receiving touches that a transparent view would still get.
                        xAppRoot.setVisibility(View.GONE);
                    }
                }).start();
        // The start state is applied before the form becomes visible so it never shows a frame at
        // full opacity in its final position.
        loginRoot.setAlpha(0f);
        loginRoot.setTranslationY(translate);
        loginRoot.setVisibility(View.VISIBLE);
        ViewCompat.animate(loginRoot)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1f)
                .translationY(0f)
                .start();
    }

    @Override
    protected void onSocialConnectionSuccess(String service, String accessToken, String accessTokenExtra) {
        // Same flow as the password login: a loading dialog is shown, and once the token exchange
        // responds it is dismissed, then the screen is left on success; failures go to the
        // inherited social error handler.
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().loginWithAccessToken(
                service,
                accessToken,
                accessTokenExtra,
                new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult response) {
                        loadingDialog.dismiss();
                        if (response.isSuccessful()) {
                            returnFromLogin();
                        } else {
                            handleSocialAuthenticationError(response);
                        }
                    }
                });
    }

    @Override
    protected void onSocialConnectionFailure(String service) {
        // The service name is not used; every social connection failure shows the same generic
        // dialog.
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    /**
     * Every successful sign-in path ends here; it is protected, so a subclass can replace the
     * destination.
     */
    protected void returnFromLogin() {
        navigateBack();
    }

    /**
     * Same screen as the plain constructor, but with the menu disabled.
     */
    public static LoginFragment createBackStackAware() {
        LoginFragment fragment = new LoginFragment();
        fragment.isMenuEnabled = false;
        return fragment;
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        // Rereads the dimension so the value for the current configuration's resources is applied
        // to the card's top margin.
        if (card != null) {
            ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelOffset(R.dimen.login_vertical_margin);
        }
    }

    @Override
    public void onAccountFound(XAppManager.User user) {
        super.onAccountFound(user);
        // The header, list and footer fields exist only when isLoginFragment is true, so the
        // relayout is skipped otherwise.
        if (isLoginFragment) {
            updateXAppAlignment();
        }
    }

    // With many accounts the list fills the space; otherwise header and footer center it.
    private void updateXAppAlignment() {
        // The params are edited in place. Example: 4 accounts exceed 3, so the list takes weight 1
        // with height 0 and fills the leftover space. With 3 or fewer, header and footer each take
        // weight 1 and split the leftover space equally, centering the wrapped list between them.
        LinearLayout.LayoutParams hlp = (LinearLayout.LayoutParams) xAppHeader.getLayoutParams();
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) xAppList.getLayoutParams();
        LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams) xAppFooter.getLayoutParams();
        if (getXAppAdapter().getItemCount() > 3) {
            hlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            hlp.weight = 0;
            llp.height = 0;
            llp.weight = 1;
            flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.weight = 0;
        } else {
            hlp.height = 0;
            hlp.weight = 1;
            llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            llp.weight = 0;
            flp.height = 0;
            flp.weight = 1;
        }
    }
}
