/*
 * Entry screen that shows an animated splash while the app initializes and the device's XApp
 * accounts are looked up. It then either leaves for the main screens or turns into a sign-in
 * screen. App initialization (started in onCreate) and the account query (started in
 * onViewCreated) can finish in either order, and each finish calls completeInitialization. That
 * method acts only once both are done, then picks between leaving, the manual login form,
 * automatic sign-in with a single account, or the account list. The current screen is kept in mode
 * and changed through setMode, which reveals the matching layout and moves the splash logo into
 * the logo slot.
 */
package com.zenradex.app.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.xapp.XAppManager;

import java.util.ArrayList;
import java.util.List;

public class SplashLoginFragment extends LoginFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Screen states kept in mode: splash while loading, the manual login form, the XApp account
     * list, and the card of an XApp account being signed in.
     */
    private static final int MODE_SPLASH = 1;
    private static final int MODE_LOGIN = 2;
    private static final int MODE_XAPP = 3;
    private static final int MODE_XAPP_LOGIN = 4;

    /**
     * Starts as splash; being a field, it outlives view recreation, so onCreateView can restore a
     * later mode without animation.
     */
    private int mode = MODE_SPLASH;

    private View rootView;
    private View loginRoot;
    private View xAppRoot;
    private View logoContainer;
    private View loginLogoPlaceholder;
    private View xAppLogoPlaceholder;

    private ImageView splashLogo;
    private View splashContainer;
    private View splashFooter;
    private View loginLogo;
    private View loginInputs;
    private View loginExternal;

    /**
     * Set once app initialization succeeds; one of the two conditions completeInitialization waits
     * for.
     */
    private boolean isAppInitialized;
    /**
     * Null until the account query ends or is cancelled (a cancel stores an empty list); a
     * non-null list also keeps onViewCreated from querying again.
     */
    private List<XAppManager.User> xAppUsers;
    /**
     * Natural height of the external login block, measured on the first layout pass; 0 means not
     * measured yet.
     */
    private int externalHeight;
    /**
     * True once logoContainer has been sized to the current placeholder; reset in onCreateView
     * because a rebuilt view has a new container.
     */
    private boolean isLogoPositioned;

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public boolean isMenuBlocked() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization starts as soon as the fragment exists, so it runs while the view is built
        // and the accounts are queried.
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash_login, container, false);

        xAppRoot = rootView.findViewById(R.id.xapp_layout);
        loginRoot = rootView.findViewById(R.id.login_layout);
        logoContainer = rootView.findViewById(R.id.logo_container);
        xAppLogoPlaceholder = rootView.findViewById(R.id.xapp_logo_placeholder);
        loginLogoPlaceholder = rootView.findViewById(R.id.login_logo_placeholder);

        Button xAppSkip = (Button) rootView.findViewById(R.id.xapp_skip_button);
        xAppSkip.setOnClickListener(this);

        // Both sign-in layouts start hidden; the splash stays on screen until setMode reveals one
        // of them.
        xAppRoot.setVisibility(View.GONE);
        loginRoot.setVisibility(View.GONE);

        splashLogo = (ImageView) rootView.findViewById(R.id.splash_logo_image);
        splashLogo.setBackgroundResource(R.drawable.loading_animation);
        // The animation is the background drawable, so it is read back after setBackgroundResource
        // and started at once.
        final AnimationDrawable frameAnimation = (AnimationDrawable) splashLogo.getBackground();
        frameAnimation.start();

        splashContainer = rootView.findViewById(R.id.splash_root);
        loginLogo = rootView.findViewById(R.id.login_logo);
        loginInputs = rootView.findViewById(R.id.login_inputs);
        loginExternal = rootView.findViewById(R.id.login_external);
        splashFooter = rootView.findViewById(R.id.splash_loading_Text);
        View loginSkip = rootView.findViewById(R.id.login_skip);
        loginSkip.setOnClickListener(this);
        // When login is mandatory the form offers no way to skip it.
        if (getApp().isLoginMandatory())
            loginSkip.setVisibility(View.GONE);
        loginRoot.setVisibility(View.GONE);

        // onGlobalLayout watches the login layout to resize the external block; the listener is
        // removed again in onDestroyView.
        loginRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);

        isLogoPositioned = false;

        // On a recreated view the last mode is reapplied without animation; setMode does not
        // return early here because its same-mode check applies only when animated.
        if (mode != MODE_SPLASH) {
            setMode(mode, false);
        }

        // Without the startup login this button leaves the screen instead of opening the form (see
        // onClick), so it gets a different label.
        if (!getApp().isStartupLoginEnabled())
            xAppSkip.setText(R.string.xapp_skip_text);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            loginRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            loginRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHideErrorMessages(true);
        // Queries once per fragment, and not at all when someone is already signed in;
        // completeInitialization then proceeds without an account list.
        if (xAppUsers == null && !getApp().getUserManager().isAuthenticated()) {
            queryXApp();
        }
    }

    @Override
    protected void onUserSelected(XAppManager.User user) {
        super.onUserSelected(user);
        // Reached when an account is tapped in the list or signed into directly; swaps the list or
        // splash for the sign-in card.
        setMode(MODE_XAPP_LOGIN, true);
    }

    @Override
    public void onQueryEnded(List<XAppManager.User> foundUsers) {
        super.onQueryEnded(foundUsers);
        // Stored after super so completeInitialization sees the list; an empty list leads to the
        // login form or to leaving, depending on the startup login.
        xAppUsers = foundUsers;
        completeInitialization();
    }

    @Override
    protected void onXAppCancelled() {
        super.onXAppCancelled();
        // An empty list counts as a finished query, so completeInitialization continues as if no
        // accounts were found.
        xAppUsers = new ArrayList<>();
        completeInitialization();
    }

    private void initialize() {
        // On success records the flag and tries to finish; on error shows a dialog whose result,
        // whatever the button, starts initialization again, with no limit on retries.
        getApp().initialize(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                isAppInitialized = true;
                completeInitialization();
            }

            @Override
            public void onError() {
                MessageDialog.build(getContext())
                        .setTitle(R.string.no_internet_connection_title)
                        .setMessage(R.string.no_internet_connection_message)
                        .setPositiveButton(R.string.action_retry)
                        .setListener(new MessageDialog.Listener() {
                            @Override
                            public void onResult(int button) {
                                initialize();
                            }
                        })
                        .show(getChildFragmentManager());
            }
        });
    }

    private void initializeUser() {
        // Same retry pattern as initialize, for the signed-in user's components; success re-enters
        // returnFromLogin, which checks isUserComponentInitialized again.
        getApp().initializeUserComponents(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                returnFromLogin();
            }

            @Override
            public void onError() {
                MessageDialog.build(getContext())
                        .setTitle(R.string.no_internet_connection_title)
                        .setMessage(R.string.no_internet_connection_message)
                        .setPositiveButton(R.string.action_retry)
                        .setListener(new MessageDialog.Listener() {
                            @Override
                            public void onResult(int button) {
                                initializeUser();
                            }
                        })
                        .show(getChildFragmentManager());
            }
        });
    }

    private void completeInitialization() {
        // Returns while the app is uninitialized, or while no account list exists and no one is
        // signed in.
        if (!isAppInitialized || xAppUsers == null && !getApp().getUserManager().isAuthenticated()) {
            return;
        }

        // The async callbacks can arrive after the fragment is gone; nothing is shown then.
        if (!isAlive())
            return;

        // A signed-in user leaves before xAppUsers is read, since the list may still be null in
        // that case.
        if (getApp().getUserManager().isAuthenticated()) {
            returnFromLogin();
        } else if (getApp().isStartupLoginEnabled() && !getApp().isLoginMandatory() && getApp().getSettings().isLoginSkipPreferred()) {
            returnFromLogin();
        } else if (xAppUsers.size() == 0) {
            if (getApp().isStartupLoginEnabled())
                setMode(MODE_LOGIN, true);
            else
                returnFromLogin();
        } else if (xAppUsers.size() == 1 && !getApp().getUserManager().isLoggedOut()) {
            loginXApp(xAppUsers.get(0));
        } else {
            setMode(MODE_XAPP, true);
        }
    }

    @Override
    @StringRes
    protected int getXAppFailAction() {
        // The failed-login button label follows the startup login setting, matching what the skip
        // button does in onClick.
        return getApp().isStartupLoginEnabled() ? R.string.xapp_login_failed_button : R.string.xapp_failed_button;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_register:
                navigate(RegisterFragment.forSplash());
                break;
            case R.id.xapp_skip_button:
                // Opens the login form when it is enabled, otherwise leaves the splash screen.
                if (getApp().isStartupLoginEnabled())
                    setMode(MODE_LOGIN, true);
                else
                    returnFromLogin();
                break;
            case R.id.login_skip:
                // Saved so later starts skip the form through completeInitialization's second
                // branch.
                getApp().getSettings().setLoginSkipPreferred(true);
                returnFromLogin();
                break;
            default:
                // Other buttons, including those of the login form, go to the superclass.
                super.onClick(view);
        }
    }

    private void hideSplash() {
        // Used when going straight from splash to the sign-in card: the splash slides up by its
        // full height and fades over 350 ms, and the footer fades after 100 ms over 200 ms.
        ViewCompat.animate(splashContainer)
                .translationY(-splashContainer.getHeight())
                .setDuration(350)
                .alpha(0f)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        splashLogo.clearAnimation();
                    }
                })
                .start();
        ViewCompat.animate(splashFooter)
                .setStartDelay(100)
                .alpha(0f)
                .setDuration(200)
                .start();
    }

    private void hideSplashToLogo() {
        // The logo container must be sized first; positionLogo calls back into this method once it
        // is.
        if (!isLogoPositioned) {
            positionLogo(new Runnable() {
                @Override
                public void run() {
                    hideSplashToLogo();
                }
            });
        } else {
            int[] splashCoordinates = new int[2];
            int[] logoCoordinates = new int[2];
            splashContainer.getLocationInWindow(splashCoordinates);
            loginLogo.getLocationInWindow(logoCoordinates);
            // Scale that makes the splash as wide as the login logo, e.g. a 200 px logo and an 800
            // px splash give 0.25; the vertical move is the gap between their tops, e.g. 400 − 100
            // = 300 px.
            float scale = 1f * loginLogo.getWidth() / splashContainer.getWidth();

            final Interpolator interpolator = new DecelerateInterpolator();
            // With the pivot at the top, the scaled splash's top edge lands on the logo's top
            // after the translation.
            splashContainer.setPivotY(0f);
            ViewCompat.animate(splashContainer)
                    .translationY(logoCoordinates[1] - splashCoordinates[1])
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(350)
                    .setInterpolator(interpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The real logo takes over when the move ends, then the splash copy
                            // fades out over 200 ms and is removed from layout with the footer.
                            loginLogo.setVisibility(View.VISIBLE);
                            splashLogo.clearAnimation();
                            ViewCompat.animate(splashContainer)
                                    .alpha(0f)
                                    .setDuration(200)
                                    .setInterpolator(interpolator)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            splashContainer.setVisibility(View.GONE);
                                            splashFooter.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
            ViewCompat.animate(splashFooter)
                    .setStartDelay(100)
                    .alpha(0f)
                    .setDuration(200)
                    .start();
            // Invisible rather than gone, so the logo keeps its place while the splash moves onto
            // it.
            loginLogo.setVisibility(View.INVISIBLE);
        }
    }

    private void positionLogo(final Runnable callback) {
        final View view;
        // The placeholder that gives the logo its height depends on the mode: the login form's, or
        // the account list's for other modes.
        if (mode == MODE_LOGIN) {
            view = loginLogoPlaceholder;
            // A GONE layout is not laid out, so it is made INVISIBLE to give the placeholder a
            // height without showing it.
            if (loginRoot.getVisibility() == View.GONE)
                loginRoot.setVisibility(View.INVISIBLE);
        } else {
            view = xAppLogoPlaceholder;
            if (xAppRoot.getVisibility() == View.GONE)
                xAppRoot.setVisibility(View.INVISIBLE);
        }
        // Wait for the placeholder to be laid out before sizing the logo container to it.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The container takes the placeholder's laid-out height, e.g. a 180 px placeholder
                // gives a 180 px container.
                logoContainer.getLayoutParams().height = view.getHeight();
                logoContainer.requestLayout();
                isLogoPositioned = true;
                // Posted rather than run directly, so the callback runs in a later message than
                // the layout request.
                if (callback != null)
                    logoContainer.post(callback);
            }
        });
    }

    private void showLogo() {
        // Same deferral as hideSplashToLogo: positions first, then calls itself again.
        if (!isLogoPositioned) {
            positionLogo(new Runnable() {
                @Override
                public void run() {
                    showLogo();
                }
            });
        } else {
            loginLogo.setVisibility(View.VISIBLE);
        }
    }

    private void setMode(int value, boolean animated) {
        // Same mode with animation does nothing; without animation the views are always reapplied,
        // which onCreateView relies on.
        if (mode == value && animated)
            return;

        // The previous mode chooses which transition plays.
        int fromMode = mode;
        mode = value;
        Interpolator interpolator = new DecelerateInterpolator();
        switch (value) {
            case MODE_XAPP_LOGIN:
                // Unanimated: only the sign-in card layout stays visible.
                if (!animated) {
                    loginLogo.setVisibility(View.GONE);
                    splashContainer.setVisibility(View.GONE);
                    splashFooter.setVisibility(View.GONE);
                    loginRoot.setVisibility(View.GONE);
                    xAppRoot.setVisibility(View.VISIBLE);
                } else if (fromMode == MODE_SPLASH) {
                    xAppRoot.setVisibility(View.VISIBLE);
                    hideSplash();
                } else {
                    // From the login form the logo fades out while moving 100 px up; the
                    // MODE_LOGIN branch brings it back.
                    ViewCompat.animate(loginLogo)
                            .setInterpolator(interpolator)
                            .setDuration(350)
                            .alpha(0f)
                            .translationY(-100)
                            .start();
                }
                break;
            case MODE_LOGIN:
                if (!animated) {
                    splashContainer.setVisibility(View.GONE);
                    splashFooter.setVisibility(View.GONE);
                    xAppRoot.setVisibility(View.GONE);
                    loginRoot.setVisibility(View.VISIBLE);

                    // The sign-in transition left the logo faded and shifted, so it is reset
                    // before being shown.
                    if (fromMode == MODE_XAPP_LOGIN) {
                        loginLogo.setAlpha(1f);
                        loginLogo.setTranslationY(0);
                    }

                    showLogo();
                } else {
                    // From splash the splash logo moves into the login logo; from the account
                    // screens the account layout slides 200 px up, fades over 300 ms and is then
                    // removed.
                    if (fromMode == MODE_SPLASH) {
                        xAppRoot.setVisibility(View.GONE);
                        hideSplashToLogo();
                    } else {
                        splashContainer.setVisibility(View.GONE);
                        splashFooter.setVisibility(View.GONE);
                        ViewCompat.animate(xAppRoot)
                                .setInterpolator(interpolator)
                                .setDuration(300)
                                .translationY(-200)
                                .alpha(0f)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        xAppRoot.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                    }
                    // Coming back from the sign-in card the logo rises 100 px into place while
                    // fading in over 350 ms.
                    if (fromMode == MODE_XAPP_LOGIN) {
                        // Container sizing starts without a callback; the logo animates in the
                        // meantime.
                        if (!isLogoPositioned)
                            positionLogo(null);
                        loginLogo.setVisibility(View.VISIBLE);
                        loginLogo.setTranslationY(100);
                        ViewCompat.animate(loginLogo)
                                .setInterpolator(interpolator)
                                .setDuration(350)
                                .alpha(1f)
                                .translationY(0)
                                .start();
                    }

                    // Staggered entrance: the inputs start at 75 ms and the external block at 150
                    // ms, each taking 350 ms.
                    loginInputs.setAlpha(0f);
                    loginExternal.setAlpha(0f);
                    loginExternal.setTranslationY(100);
                    loginInputs.setTranslationY(100);
                    ViewCompat.animate(loginInputs)
                            .setInterpolator(interpolator)
                            .setStartDelay(75)
                            .setDuration(350)
                            .alpha(1f)
                            .translationY(0)
                            .start();
                    ViewCompat.animate(loginExternal)
                            .setInterpolator(interpolator)
                            .setStartDelay(150)
                            .setDuration(350)
                            .alpha(1f)
                            .translationY(0)
                            .start();

                    // Made visible at once so the staggered entrance is seen.
                    loginRoot.setVisibility(View.VISIBLE);
                }
                break;
            case MODE_XAPP:
                if (!animated) {
                    splashContainer.setVisibility(View.GONE);
                    splashFooter.setVisibility(View.GONE);
                    loginRoot.setVisibility(View.GONE);
                    xAppRoot.setVisibility(View.VISIBLE);

                    showLogo();
                } else {
                    // The splash logo moves into the logo slot while the account list slides in
                    // from 100 px below after a 75 ms delay over 350 ms.
                    loginRoot.setVisibility(View.GONE);
                    hideSplashToLogo();
                    xAppRoot.setAlpha(0f);
                    xAppRoot.setTranslationY(100);

                    ViewCompat.animate(xAppRoot)
                            .setInterpolator(interpolator)
                            .setStartDelay(75)
                            .setDuration(350)
                            .alpha(1f)
                            .translationY(0)
                            .start();

                    xAppRoot.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);

        // Only a root with a fixed height (not MATCH_PARENT) is resized, to the
        // tablet_splash_height dimension.
        if (rootView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
            rootView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tablet_splash_height);
    }

    @Override
    protected void returnFromLogin() {
        // User components must be ready before navigating; initializeUser comes back here on
        // success.
        if (!getApp().isUserComponentInitialized()) {
            initializeUser();
        } else if (getApp().isOneApp()) {
            navigate(new FollowFragment());
        } else {
            navigateHome();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Measured once with unspecified specs to get the block's natural height.
        if (externalHeight == 0) {
            loginExternal.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            externalHeight = loginExternal.getMeasuredHeight();
            loginExternal.invalidate();
        }
        // Stop weighting the external login block once it gets squeezed below its natural height.
        if (loginExternal.getHeight() > 0 && loginExternal.getHeight() < externalHeight) {
            // Example: natural height 300 px laid out at 240 px → weight 0 and wrap_content, so
            // the block is sized by its content instead of by the weight.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loginExternal.getLayoutParams();
            lp.weight = 0f;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            loginExternal.requestLayout();
        }
    }
}
