/*
 * Runs an editable code page that loads its code through a CodeManager, shows a loading view while
 * that happens and guards against leaving with unsaved edits by offering save dialogs. The manager
 * comes from a PlaygroundPagerFragment parent when there is one, so pages in that pager share one
 * load and one set of changes; otherwise it is built from the arguments. Menu actions and
 * navigation requests go through promptSaveCode, which chooses between a naming dialog, a
 * save-changes question or a direct save. Saves end in a snackbar and an optional callback, and
 * subclasses supply setCode and may extend onCodeLoaded and onCodeSaved.
 */
package com.zenradex.app.fragments.playground;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.SaveCodeDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.web.CodeResult;

import java.util.regex.Pattern;

public abstract class CodeFragment extends AppFragment {

    /**
     * Argument key read in onActivityCreated to tell the pager parent which page index this
     * fragment fills.
     */
    public static final String POSITION_KEY = "page_position";

    /**
     * Modes for promptSaveCode. NOTIFY is used when navigating away: it skips the first login
     * check and labels the negative button as not saving.
     */
    private static int SAVE_PROMPT_MODE_SAVE = 0;
    private static int SAVE_PROMPT_MODE_SAVE_AS = 1;
    private static int SAVE_PROMPT_MODE_NOTIFY = 2;

    private CodeManager codeManager;
    /**
     * Kept so a mode set before the view exists is applied once it is created. loadCode uses 1
     * while loading, 2 after a failed load and 0 otherwise.
     */
    private int loadingMode = 0;
    /**
     * Set by a failed load and cleared in onCodeLoaded; setUserVisibleHint reads it to retry when
     * the page is shown again.
     */
    private boolean isCodeLoadFailed;
    private LoadingView loadingView;
    /**
     * One-shot pass for interceptNavigation, set just before opening the login screen.
     */
    private boolean allowSingleNavigation;

    public abstract void setCode(String code);


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        setLoadingMode(loadingMode);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                onRetryClick();
            }
        });
        // A manager that is already loaded, for example one shared through the pager, needs no new
        // request.
        if (!getCodeManager().isLoaded()) {
            loadCode();
        } else {
            onCodeLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the retry callback so the loading view no longer calls into this fragment once
        // its view is gone.
        loadingView.setOnRetryListener(null);
    }

    /**
     * The mode is always stored, but it reaches the view only when the view exists.
     */
    public void setLoadingMode(int loadingMode) {
        this.loadingMode = loadingMode;
        if (loadingView != null)
            loadingView.setMode(loadingMode);
    }

    public void setTheme(int theme) {
        if (loadingView != null) {
            // Only theme value 2 turns dark mode on; any other value turns it off.
            loadingView.setDarkModeEnabled(theme == 2);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment parent = getParentFragment();
        // Needs both the pager parent and arguments. getInt yields 0 when the position key is
        // missing.
        if (parent instanceof PlaygroundPagerFragment && getArguments() != null) {
            int position = getArguments().getInt(POSITION_KEY);
            ((PlaygroundPagerFragment) parent).initializeCodeFragment(position, this);
        }
    }

    /**
     * Lazy: the first call fixes the manager for this fragment's lifetime, so a later change of
     * parent has no effect.
     */
    public CodeManager getCodeManager() {
        if (codeManager == null) {
            Fragment parent = getParentFragment();
            if (parent instanceof PlaygroundPagerFragment) {
                codeManager = ((PlaygroundPagerFragment) parent).getCodeManager();
            } else {
                codeManager = new CodeManager(getArguments());
            }
        }
        return codeManager;
    }

    /**
     * A retry starts a load only when the code is not loaded yet.
     */
    protected void onRetryClick() {
        if (!getCodeManager().isLoaded())
            loadCode();
    }

    /**
     * On success the view returns to mode 0 and onCodeLoaded runs. On failure the flag is set and
     * the error mode with its retry action is shown.
     */
    protected void loadCode() {
        setLoadingMode(1);
        getCodeManager().load(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult result) {
                if (result.isSuccessful()) {
                    setLoadingMode(0);
                    onCodeLoaded();
                } else {
                    isCodeLoadFailed = true;
                    setLoadingMode(2);
                }
            }
        });
    }

    /**
     * Subclasses that override this should call super, or the failure flag stays set.
     */
    protected void onCodeLoaded() {
        isCodeLoadFailed = false;
    }

    @Override
    public boolean interceptNavigation() {
        if (allowSingleNavigation) {
            allowSingleNavigation = false;
            return false;
        }

        return getCodeManager().hasChanges();
    }

    @Override
    public void promptNavigate(final NavigationPromptListener navigationPromptListener) {
        final CodeManager manager = getCodeManager();

        // The prompt appears only when there are changes. Without changes this method never calls
        // the listener.
        if (manager.hasChanges()) {
            promptSaveCode(SAVE_PROMPT_MODE_NOTIFY, navigationPromptListener);
        }
    }

    /**
     * Only a null name gets a default name here. An indefinite snackbar shows during the save and
     * then switches to a short result message. onCodeSaved runs on success and on failure, before
     * the callback.
     */
    protected void saveCode(Response.Listener<CodeResult> callback) {
        CodeManager manager = getCodeManager();

        String name = manager.getName();

        if (name == null) {
            manager.setName(CodeManager.generateDefaultCodeName(getContext()));
        }

        final Snackbar snackbar = Snackbar.make(getSnackBarView(), R.string.playground_saving, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        manager.save(new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult result) {
                snackbar.setText(result.isSuccessful() ? R.string.playground_saved : R.string.playground_saved_failed);
                snackbar.setDuration(Snackbar.LENGTH_SHORT);
                snackbar.show();

                onCodeSaved();

                if (callback != null)
                    callback.onResponse(result);
            }
        });
    }

    protected void onCodeSaved() {

    }

    /**
     * Example: SAVE on a named code owned by the current user saves at once. SAVE_AS, an unnamed
     * code or another user's code opens the naming dialog. NOTIFY on a named own code asks about
     * the changes instead.
     */
    protected void promptSaveCode(final int mode, final NavigationPromptListener navigationPromptListener) {
        // NOTIFY skips the login check so unsaved changes still get a prompt. onSubmit checks
        // login again before saving.
        if (mode == SAVE_PROMPT_MODE_NOTIFY || checkAuthentication()) {

            CodeManager codeManager = getCodeManager();

            getApp().hideSoftKeyboard();

            if (codeManager.getName() == null
                    || mode == SAVE_PROMPT_MODE_SAVE_AS
                    || codeManager.getUserId() != getApp().getUserManager().getId()) {
                promptSaveNewCode(mode, navigationPromptListener);
            } else {
                if (mode == SAVE_PROMPT_MODE_NOTIFY) {
                    promptSaveChanges(navigationPromptListener);
                } else saveCode(null);
            }
        }
    }

    private void promptSaveNewCode(final int mode, final NavigationPromptListener navigationPromptListener) {
        final TextInputDialog.Builder<SaveCodeDialog> dialogBuilder = SaveCodeDialog.build(getContext());
        dialogBuilder.setTitle(R.string.playground_save_code_title);
        dialogBuilder.setHint(R.string.playground_rename_hint);
        dialogBuilder.setSelectValue(true);
        String codeName = getCodeManager().getName();
        // Whitespace-only names are replaced by a generated default as well as null ones.
        if (codeName == null || codeName.trim().length() == 0)
            codeName = CodeManager.generateDefaultCodeName(getContext());
        dialogBuilder.setValue(codeName);
        dialogBuilder.setPositiveButton(R.string.action_save);
        // Only the negative label depends on the mode. onCancel below reports true, so leaving
        // without saving goes ahead.
        if (mode == SAVE_PROMPT_MODE_NOTIFY)
            dialogBuilder.setNegativeButton(R.string.action_dont_save);
        else
            dialogBuilder.setNegativeButton(R.string.action_cancel);
        final SaveCodeDialog dialog = dialogBuilder.create();

        // The submitted name is checked against a pattern of non-whitespace characters, with the
        // empty-name error as the message.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));
        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(String value) {
                // When the user is not logged in, nothing is saved and the listener is not called.
                if (checkAuthentication()) {
                    // Uses the field, which the getCodeManager call above has already set.
                    codeManager.setName(value);

                    // Save-as, or saving someone else's code, turns it into a new code with the
                    // dialog's public choice. Otherwise the existing code is only renamed.
                    if (mode == SAVE_PROMPT_MODE_SAVE_AS || codeManager.getUserId() != getApp().getUserManager().getId()) {
                        codeManager.setAsNewCode();
                        codeManager.setPublic(dialog.isPublicChecked());
                    }

                    getApp().getActivity().invalidatePreviousFragment();

                    saveCode(new Response.Listener<CodeResult>() {
                        @Override
                        public void onResponse(CodeResult codeResult) {
                            // The listener receives the save result, so a failed save reports
                            // false.
                            if (navigationPromptListener != null)
                                navigationPromptListener.onAction(codeResult.isSuccessful());
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                if (navigationPromptListener != null) {
                    navigationPromptListener.onAction(true);
                }
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void promptSaveChanges(final NavigationPromptListener navigationPromptListener) {
        MessageDialog.create(getContext(),
                R.string.playground_save_code_changes_title,
                R.string.playground_save_code_changes_message,
                R.string.action_save,
                R.string.action_dont_save,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        // The positive button saves. Any other result reports true without
                        // saving.
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            saveCode(new Response.Listener<CodeResult>() {
                                @Override
                                public void onResponse(CodeResult codeResult) {
                                    if (navigationPromptListener != null)
                                        navigationPromptListener.onAction(codeResult.isSuccessful());
                                }
                            });
                        } else if (navigationPromptListener != null) {
                            navigationPromptListener.onAction(true);
                        }
                    }
                }).show(getChildFragmentManager());
    }

    protected boolean checkAuthentication() {
        return checkAuthentication(R.string.playground_login_required);
    }

    /**
     * Returns true at once for a logged-in user. Otherwise it shows a login prompt and returns
     * false straight away, whatever the user then picks, so the caller's action is dropped.
     */
    protected boolean checkAuthentication(@StringRes int message) {
        if (getApp().getUserManager().isAuthenticated())
            return true;

        MessageDialog.create(getContext(),
                R.string.quiz_login_hint_title,
                message,
                R.string.action_login,
                R.string.action_not_now,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            // Set before navigating so interceptNavigation does not block the
                            // login screen while there are unsaved changes.
                            allowSingleNavigation = true;
                            navigate(LoginFragment.createBackStackAware());
                        }
                    }
                })
                .show(getChildFragmentManager());

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save, save-as and share are handled only once code is loaded; before that they fall
        // through to super.
        if (getCodeManager().isLoaded()) {
            switch (item.getItemId()) {
                case R.id.action_save:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                    return true;
                case R.id.action_save_as:
                    promptSaveCode(SAVE_PROMPT_MODE_SAVE_AS, null);
                    return true;
                case R.id.action_share:
                    shareCode();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareCode() {
        // Sharing needs the current version saved with a public id. Otherwise the user is offered
        // a plain save first.
        if (getCodeManager().hasChanges() || getCodeManager().getPublicId() == null) {
            MessageDialog.create(getContext(),
                    R.string.action_share,
                    R.string.playground_share_save_required,
                    R.string.action_save,
                    R.string.action_cancel,
                    new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == DialogInterface.BUTTON_POSITIVE) {
                                promptSaveCode(SAVE_PROMPT_MODE_SAVE, null);
                            }
                        }
                    }).show(getChildFragmentManager());
        } else {
            // For a public id "abc" the link is the share base followed by "playground/abc/".
            String shareUrl = ShareDialog.getShareUriBase() + "playground/" + getCodeManager().getPublicId() + "/";
            ShareDialog.share(getString(R.string.playground_code_share_text, shareUrl));
        }
    }

    public View getSnackBarView() {
        // Uses the parent's view when there is a parent, so the snackbar spans the pager;
        // otherwise it uses this fragment's own view.
        Fragment fragment = getParentFragment();
        if (fragment == null)
            fragment = this;

        return fragment.getView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when a page becomes visible after a failed load; pages that loaded normally
        // are left alone.
        if (isVisibleToUser && isCodeLoadFailed) {
            // A shared manager may have finished loading through another page, so the error is
            // cleared and the code is shown; else the load is tried again, or joined if running.
            if (getCodeManager().isLoaded()) {
                setLoadingMode(0);
                onCodeLoaded();
            } else {
                loadCode();
            }
        }
    }
}
