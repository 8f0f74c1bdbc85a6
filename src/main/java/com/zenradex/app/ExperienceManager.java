/*
 * Decides when to show prompt dialogs such as rate, share, login, level-up, module completion and
 * the install prompt for the one-app package, all on the app's current activity. Most prompts are
 * gated by boolean flags in persistent storage, which are set only when the user accepts, so a
 * declined prompt can come back. showProgressPopup picks one pending prompt at random.
 * navigatedHome keeps a persisted count of home navigations and, with isFirstNav reset by onStart,
 * runs the install check once per start.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.android.volley.Response;
import com.zenradex.app.dialogs.LevelUpDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.NavigationTutorialDialog;
import com.zenradex.app.dialogs.OneAppDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.core.models.Module;
import com.zenradex.core.web.MiscServiceResult;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class ExperienceManager {
    /**
     * Storage keys for the progress prompts; each flag becomes true once the user acts on that
     * prompt, which removes it from showProgressPopup's pool.
     */
    private static final String PROGRESS_POPUP_LOGIN = "ProgressPopupLogin";
    private static final String PROGRESS_POPUP_RATE = "ProgressPopupRate";
    private static final String PROGRESS_POPUP_SHARE = "ProgressPopupShare";
    private static final String LAUNCH_POPUP_DISCUSSIONS = "LaunchPopupDiscussions";
    private static final String LAUNCH_POPUP_ONE_APP = "LaunchPopupOneApp";
    private static final String LAUNCH_POPUP_PLAYGROUND = "LaunchPopupPlayground";
    private static final String LAUNCH_POPUP_PLAYGROUND_2 = "LaunchPopupPlayground2";
    /**
     * Persisted counter that navigatedHome increments on every call and never resets.
     */
    private static final String HOME_NAVIGATION_COUNT = "HomeNavigationCount";

    /**
     * Public so code outside this class can read or write the install-prompt timestamp; -2 stored
     * here means the package is installed.
     */
    public static final String LAUNCH_POPUP_GET_ONE_APP = "LaunchPopupGetOneApp";

    /**
     * True until the first navigatedHome call after construction or onStart, so the install check
     * runs at most once per start.
     */
    private boolean isFirstNav = true;

    private App app;
    public ExperienceManager(App app) {
        this.app = app;
    }

    /**
     * Collects up to three pending prompts: login only for signed-out users, rate always while
     * unflagged, share only outside one-app mode. With nothing pending it returns without showing
     * anything.
     */
    public void showProgressPopup() {
        ArrayList<String> progressPopups = new ArrayList<>(5);
        SharedPreferences preferences = app.getStorage().getPreferences();
        if (!app.getUserManager().isAuthenticated() && !preferences.getBoolean(PROGRESS_POPUP_LOGIN, false)) {
            progressPopups.add(PROGRESS_POPUP_LOGIN);
        }
        if (!preferences.getBoolean(PROGRESS_POPUP_RATE, false)) {
            progressPopups.add(PROGRESS_POPUP_RATE);
        }
        if (!preferences.getBoolean(PROGRESS_POPUP_SHARE, false) && !app.isOneApp()) {
            progressPopups.add(PROGRESS_POPUP_SHARE);
        }

        if (progressPopups.size() == 0)
            return;

        // Shuffling and taking the first entry picks uniformly; with login and rate pending, each
        // has a one-in-two chance.
        Collections.shuffle(progressPopups);
        switch (progressPopups.get(0)) {
            case PROGRESS_POPUP_RATE:
                showRatePopup();
                break;
            case PROGRESS_POPUP_SHARE:
                showSharePromptPopup();
                break;
            case PROGRESS_POPUP_LOGIN:
                showLoginPopup();
                break;
        }
    }

    public void showLevelUpPopup(int level, int oldExperience, int newExperience) {
        LevelUpDialog dialog = LevelUpDialog.create(level, oldExperience, newExperience);
        dialog.show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * The rate flag is not set here but in openStoreAppPage, so choosing "not now" leaves the
     * prompt eligible.
     */
    public void showRatePopup() {
        MessageDialog.create(app.getActivity(), R.string.rate_popup_title, R.string.rate_popup_text, R.string.action_rate, R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    openStoreAppPage();
                }
            }
        }).show(app.getActivity().getSupportFragmentManager());
    }

    public void showSharePromptPopup() {
        MessageDialog.create(app.getActivity(), R.string.share_popup_title, R.string.share_popup_text, R.string.action_invite, R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive choice sets the flag; dismissing keeps the share prompt in
                    // the pool.
                    app.getStorage().setBoolean(PROGRESS_POPUP_SHARE, true);
                    invokeInviteFriends();
                }
            }
        }).show(app.getActivity().getSupportFragmentManager());
    }

    public void showLoginPopup() {
        MessageDialog.create(app.getActivity(), R.string.popup_login_title, R.string.popup_login_text, R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    app.getStorage().setBoolean(PROGRESS_POPUP_LOGIN, true);
                    app.getActivity().navigate(new LoginFragment());
                }
            }
        }).show(app.getActivity().getSupportFragmentManager());
    }

    /**
     * Sets the rate flag before opening the store, so any caller of this method also retires the
     * rate prompt.
     */
    public void openStoreAppPage() {
        app.getStorage().setBoolean(PROGRESS_POPUP_RATE, true);
        app.getActivity().openStorePage(app.getPackageName());
    }

    public void showPlayPopup() {
        MessageDialog.create(app.getActivity(), R.string.play_popup_title, R.string.play_popup_text, R.string.play_popup_positive, R.string.action_later, new MessageDialog.Listener() {
            @Override
            public void onResult(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    app.getActivity().navigateHome(1);
                }
            }
        }).show(app.getActivity().getSupportFragmentManager());
    }

    public void showLaunchPopup() {
    }

    /**
     * Counter example: first call stores 1, second stores 2 and shows the navigation tutorial,
     * later calls store 3, 4 and so on without showing it again.
     */
    public void navigatedHome() {
        int navCount = app.getStorage().getInt(HOME_NAVIGATION_COUNT, 0);
        navCount++;
        app.getStorage().setInt(HOME_NAVIGATION_COUNT, navCount);
        if (navCount == 2) {
            NavigationTutorialDialog.create(new Runnable() {
                @Override
                public void run() {
                    // The tutorial's action only opens the menu when the current activity is a
                    // MainActivity; otherwise it does nothing.
                    if (app.getActivity() instanceof MainActivity) {
                        ((MainActivity) app.getActivity()).openNavigationMenu();
                    }
                }
            }).show(app.getActivity().getSupportFragmentManager());
        }
        if (isFirstNav) {
            showGetOneAppDialog();
        }
        // Cleared after the check so later home navigations in the same start skip the install
        // prompt.
        isFirstNav = false;
    }

    public void onStart() {
        isFirstNav = true;
    }

    public void invokeInviteFriends() {
        ShareDialog.share(app.getString(R.string.invite_friends_message));
    }

    /**
     * Guards asynchronous callbacks, since the activity may be gone or inactive by the time they
     * run.
     */
    public boolean canShowDialog() {
        return app.getActivity() != null && app.getActivity().isActive();
    }

    /**
     * With play enabled, half of completions show the play prompt instead of the share prompt;
     * with it disabled the share prompt always appears.
     */
    public void showModuleCompletedDialog(final Module module) {
        if (app.isPlayEnabled() && new Random().nextBoolean()) {
            showPlayPopup();
        } else {
            MessageDialog.create(app.getActivity(), R.string.module_completed_popup_title, R.string.module_completed_popup_text, R.string.action_share, R.string.action_not_now, new MessageDialog.Listener() {
                @Override
                public void onResult(int result) {
                    if (result == DialogInterface.BUTTON_POSITIVE) {
                        Resources r = app.getResources();
                        String course = r.getString(R.string.course_name);
                        if (app.isOneApp()) {
                            // In one-app mode the course name comes from the current course's
                            // language instead of the fixed resource string.
                            course = app.getCourseManager().getCourseById(app.getCourseManager().getCourseId()).getLanguageName();
                        }
                        String moduleName = module.getName();
                        // Case-insensitive containment avoids doubling the course name: course
                        // "Java" with module "Basics" gives "Java Basics", while module "java
                        // loops" stays as it is.
                        if (!moduleName.toLowerCase().contains(course.toLowerCase()))
                            moduleName = course + " " + moduleName;
                        String message = r.getString(R.string.module_completed_message, moduleName, "http://www.codeschool.example" + r.getString(R.string.app_url_path) + "/");
                        ShareDialog.share(message);
                    }
                }
            }).show(app.getActivity().getSupportFragmentManager());
        }
    }

    private void showOneAppDialog() {
        app.getWebService()
                .request(MiscServiceResult.class, "IsOneAppSubscribed", null, new Response.Listener<MiscServiceResult>() {
                    @Override
                    public void onResponse(MiscServiceResult response) {
                        boolean isSubscribed = response.isSubscribed();
                        if (!isSubscribed && canShowDialog()) {
                            MessageDialog.create(app.getActivity(), R.string.one_app_popup_title, R.string.one_app_popup_message, R.string.one_app_popup_action, R.string.action_not_now, new MessageDialog.Listener() {
                                @Override
                                public void onResult(int result) {
                                    if (result == DialogInterface.BUTTON_POSITIVE) {
                                        app.getWebService()
                                                .request(ServiceResult.class, "SubscribeOneApp", null, null);

                                        if (canShowDialog()) {
                                            MessageDialog.create(app.getActivity(), R.string.one_app_share_popup_title, R.string.one_app_share_popup_message, R.string.action_share, R.string.action_not_now, new MessageDialog.Listener() {
                                                @Override
                                                public void onResult(int result) {
                                                    if (result == DialogInterface.BUTTON_POSITIVE) {
                                                        ShareDialog.share(app.getString(R.string.one_app_share_popup_link));
                                                    }
                                                }
                                            }).show(app.getActivity().getSupportFragmentManager());
                                        }
                                    }
                                }
                            }).show(app.getActivity().getSupportFragmentManager());
                        }
                    }
                });
    }

    /**
     * This method itself only ever writes -2; any other stored value is read as the last show time
     * in milliseconds.
     */
    private void showGetOneAppDialog() {
        // -2 marks that the app is installed; otherwise the dialog waits 18 hours between shows
        long lastShowDateTime = app.getStorage().getLong(LAUNCH_POPUP_GET_ONE_APP, -1);
        // -1 is the default and means no time is stored. Otherwise the stored value is taken as
        // the last show time.
        if (lastShowDateTime == -2 || (lastShowDateTime > 0 && (lastShowDateTime + 1000 * 60 * 60 * 18) > System.currentTimeMillis()))
            return;

        // A non-null launch intent means the package is installed, so -2 is stored and the check
        // stops for good; otherwise the install dialog is shown.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.zenradex");
        if (intent != null) {
            app.getStorage().setLong(LAUNCH_POPUP_GET_ONE_APP, -2);
        } else {
            OneAppDialog dialog = new OneAppDialog();
            dialog.show(app.getActivity().getSupportFragmentManager());
        }
    }

}
