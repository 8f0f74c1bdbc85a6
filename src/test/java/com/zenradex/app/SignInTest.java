/*
 * Follows each way into an account, from the sign-in form to the follow suggestions. These ways
 * are sign-up, login errors, activation and password reset through links the stub server records,
 * Facebook and Google results forged as the provider's answer, and accounts shared by sibling apps
 * through XAppReceiver. Every successful path ends in suggestions(), which waits for
 * FollowFragment to finish loading and checks that its Continue button fits in the window. Tests
 * then read the signed-in account's id or name from App's UserManager. The stub server keeps its
 * state across the steps of a test, so follows, activation and new passwords carry over to later
 * calls.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;
import com.zenradex.app.fragments.RegisterFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.StorageService;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.UsersResult;
import com.zenradex.core.web.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;

/** Sign up, log in, social and sibling accounts; after each, the follow suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Journey {

    /**
     * Sets the text only; no click or validation follows until the caller clicks a button.
     */
    private static void type(ProfileActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Polls the main looper for up to ten seconds and returns whether the condition came true.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return MainLooper.runFor(10000, condition);
    }

    /**
     * Only an AlertDialog that is still showing counts. A dismissed one yields null, so await
     * keeps polling until a new one appears.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Returns null when no alert is showing, which lets await compare the message with equals on a
     * string resource.
     */
    private static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits until FollowFragment shows Continue and no loading view is left. It then requires
     * Continue to end inside the window: a top of 1700 with height 120 needs a decor height of at
     * least 1820.
     */
    private static RecyclerView suggestions(ProfileActivity activity) throws Exception {
        assertTrue("follow suggestions", await(() -> Journey.shown(activity) instanceof FollowFragment
                && Journey.isShown(activity, R.id.follow_continue) && !Journey.isShown(activity, R.id.loading_view)));
        View next = activity.findViewById(R.id.follow_continue);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        assertTrue("Continue whole", at[1] + next.getHeight() <= activity.getWindow().getDecorView().getHeight());
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions; row 0 is the top item only
     * while the list is unscrolled.
     */
    private static String rowName(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_name)).getText().toString();
    }

    /**
     * Fills all four fields before one click on register, so the form checks them together.
     */
    private static void signUp(ProfileActivity activity, String name, String email, String password, String copy) {
        type(activity, R.id.input_name, name);
        type(activity, R.id.input_email, email);
        type(activity, R.id.input_password, password);
        type(activity, R.id.input_password_copy, copy);
        activity.findViewById(R.id.register_button).performClick();
    }

    /** Opens a mailed link as the user would, in a browser; returns the page. */
    private static String open(String link) throws Exception {
        // openStream throws on an error status, so a broken link fails the test instead of
        // returning a page.
        try (java.io.InputStream in = new java.net.URL(link).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Signs up a new account, which gets 4 suggestions. The first button is toggled follow,
     * unfollow, follow. A fresh request to the server must then return 3 users without the
     * followed name.
     */
    @Test
    public void signUpFromSplashThenFollowAndUnfollowSuggestions() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_register).performClick();
        assertTrue(await(() -> Journey.shown(activity) instanceof RegisterFragment));
        signUp(activity, "Fay Moreau", "fay@example.com", "fay-pass-6", "fay-pass-6");
        RecyclerView list = suggestions(activity);
        assertEquals("Fay Moreau", App.getInstance().getUserManager().getName());
        assertEquals(4, list.getAdapter().getItemCount());

        String followed = rowName(list, 0);
        // The same button view is checked after each click because its label flips between
        // following and follow.
        Button follow = list.getChildAt(0).findViewById(R.id.user_follow_button);
        follow.performClick();
        assertTrue("following", await(() -> follow.getText().toString().equals(activity.getString(R.string.profile_following))));
        follow.performClick();
        assertTrue("unfollowed", await(() -> follow.getText().toString().equals(activity.getString(R.string.profile_follow))));
        follow.performClick();
        assertTrue(await(() -> follow.getText().toString().equals(activity.getString(R.string.profile_following))));
        // The server keeps it: suggestions asked again leave the followed account out.
        UsersResult[] answer = new UsersResult[1];
        // The request goes through the app's WebService, with the new user's session. The callback
        // fills the array slot that await polls.
        App.getInstance().getWebService().request(UsersResult.class, "Profile/GetFollowSuggestions", null, r -> answer[0] = r);
        assertTrue(await(() -> answer[0] != null));
        assertEquals(3, answer[0].getUsers().size());
        for (Profile user : answer[0].getUsers())
            assertTrue(!followed.equals(user.getName()));
    }

    /**
     * After the sign-in form has shown once, App is reset and relaunched, which now starts at
     * OnboardingFragment. Its register button leads to the RegisterFragment of the profile
     * package, not the one the splash uses.
     */
    @Test
    public void signUpFromOnboardingAtALaterStart() throws Exception {
        signInForm();
        // Resetting App makes the next launch behave as a later start of the app.
        App.getInstance().uninitialize();
        ProfileActivity activity = Journey.launch();
        assertTrue("onboarding", await(() -> Journey.shown(activity) instanceof OnboardingFragment));
        activity.findViewById(R.id.register_button).performClick();
        assertTrue(await(() -> Journey.shown(activity) instanceof com.zenradex.app.fragments.profile.RegisterFragment));
        signUp(activity, "Eli Park", "eli@example.com", "eli-pass-5", "eli-pass-5");
        suggestions(activity);
        assertEquals("Eli Park", App.getInstance().getUserManager().getName());
    }

    /**
     * A mismatched copy is stopped locally with an error on the copy field. A matching copy
     * reaches the server, which refuses the taken address with an error on the email field. The
     * form stays open, and id 0 shows no one signed in.
     */
    @Test
    public void signUpStopsAtAMistypedCopyAndShowsTheServersFaultOnItsField() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_register).performClick();
        assertTrue(await(() -> Journey.shown(activity) instanceof RegisterFragment));
        signUp(activity, "Ada Again", "ada@example.com", "new-pass-9", "new-pass-0");
        TextInputLayout copy = activity.findViewById(R.id.input_layout_password_copy);
        // Checked without waiting, so the mismatch error is set during the click, before any
        // request.
        assertEquals(activity.getString(R.string.error_password_mismatch), String.valueOf(copy.getError()));

        signUp(activity, "Ada Again", "ada@example.com", "new-pass-9", "new-pass-9");
        TextInputLayout email = activity.findViewById(R.id.input_layout_email);
        assertTrue(await(() -> activity.getString(R.string.error_email_registered).equals(String.valueOf(email.getError()))));
        assertTrue(Journey.shown(activity) instanceof RegisterFragment);
        assertEquals(0, App.getInstance().getUserManager().getId());
    }

    /**
     * A guest who skipped still sees 4 suggestions, but following one asks for a login. The
     * alert's positive button opens the login form. After login the account sees 2 suggestions,
     * and following one now works.
     */
    @Test
    public void guestWhoSkippedIsOfferedTheLoginToFollowAndComesBack() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_skip).performClick();
        RecyclerView list = suggestions(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.user_follow_button).performClick();
        assertTrue(await(() -> activity.getString(R.string.follow_login_required).equals(dialogMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("login", await(() -> Journey.isShown(activity, R.id.login_button)));
        logIn(activity, "ada@example.com", "ada-pass-1");
        RecyclerView again = suggestions(activity);
        // The list is rebuilt for the account just signed in, so its count differs from the
        // guest's 4.
        assertEquals(2, again.getAdapter().getItemCount());
        Button follow = again.getChildAt(0).findViewById(R.id.user_follow_button);
        follow.performClick();
        assertTrue(await(() -> follow.getText().toString().equals(activity.getString(R.string.profile_following))));
    }

    /**
     * With an empty password nothing is sent and the field shows an error. A wrong password brings
     * an alert, and the right one signs in as id 2.
     */
    @Test
    public void logInWithEmptyFieldThenWrongThenRightPassword() throws Exception {
        ProfileActivity activity = signInForm();
        type(activity, R.id.input_email, "ben@example.com");
        activity.findViewById(R.id.login_button).performClick();
        // Half a second gives any request time to answer, so the absence of an alert shows nothing
        // was sent.
        MainLooper.runFor(500, null);
        assertNull("an empty password sends nothing", dialog());
        assertTrue(((TextInputLayout) activity.findViewById(R.id.input_layout_password)).getError() != null);

        type(activity, R.id.input_password, "not-bens-password");
        activity.findViewById(R.id.login_button).performClick();
        assertTrue(await(() -> activity.getString(R.string.error_wrong_credentials).equals(dialogMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(activity, R.id.input_password, "ben-pass-2");
        activity.findViewById(R.id.login_button).performClick();
        suggestions(activity);
        assertEquals(2, App.getInstance().getUserManager().getId());
    }

    /**
     * Logging in to an unactivated account shows the activate message. Its positive button checks
     * again and shows the pending message. After the mailed link is opened, the positive button
     * signs in as id 3.
     */
    @Test
    public void unactivatedAccountLogsInOnceItsMailedLinkIsOpened() throws Exception {
        ProfileActivity activity = signInForm();
        logIn(activity, "chen@example.com", "chen-pass-3");
        assertTrue(await(() -> activity.getString(R.string.activate_message).equals(dialogMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("still not active", await(() -> activity.getString(R.string.activate_pending).equals(dialogMessage())));

        // lastLink returns the most recent link the server recorded for that address; opening it
        // activates the account on the server.
        assertTrue(open(server.registration.lastLink("chen@example.com")).contains("activated"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        suggestions(activity);
        assertEquals(3, App.getInstance().getUserManager().getId());
    }

    /**
     * An unknown address puts an error on the reset dialog's own field and leaves the dialog open
     * for another try. A known address brings the sent message, and the mailed link's page carries
     * the new password.
     */
    @Test
    public void passwordResetThroughMailedLinkThenLogIn() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_forgot_password).performClick();
        assertTrue(await(() -> dialog() != null && dialog().findViewById(R.id.input_text) != null));
        AlertDialog reset = dialog();
        ((EditText) reset.findViewById(R.id.input_text)).setText("nobody@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextInputLayout layout = reset.findViewById(R.id.input_layout);
        assertTrue("unknown e-mail", await(() -> activity.getString(R.string.error_email_unknown).equals(String.valueOf(layout.getError()))));

        ((EditText) reset.findViewById(R.id.input_text)).setText("ada@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> activity.getString(R.string.reset_password_sent, "ada@example.com").equals(dialogMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String page = open(server.registration.lastLink("ada@example.com"));
        // The password is whatever follows the first ": " on the page; "password: xyz" gives
        // "xyz".
        logIn(activity, "ada@example.com", page.substring(page.indexOf(": ") + 2));
        suggestions(activity);
        assertEquals(1, App.getInstance().getUserManager().getId());
    }

    /** The activity the provider's SDK started; the test answers it as the provider would. */
    private static Intent startedByProvider(ProfileActivity activity) {
        // Fails the test when the click started no activity for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("provider started", started != null);
        return started.intent;
    }

    /**
     * The login button must start FacebookActivity. The test answers it with a LoginClient$Result
     * of code SUCCESS that carries an access token, and the app then signs in as id 1.
     */
    @Test
    public void facebookSignIn() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_facebook).performClick();
        Intent started = startedByProvider(activity);
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());

        // FacebookActivity answers with its login client's result for the request it was given.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The result class and its Code enum are loaded by name, and setAccessible lets the test
        // call the constructor whatever its access.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Class<Enum> code = (Class<Enum>) Class.forName("com.facebook.login.LoginClient$Result$Code");
        // Arguments are the request from the intent, the code, the token and two Strings, which
        // are passed as null.
        Constructor<?> create = result.getDeclaredConstructor(request.getClass(), code, AccessToken.class, String.class, String.class);
        create.setAccessible(true);
        // The token carries the permissions the user granted.
        AccessToken token = new AccessToken("fb-token-of-ada", FacebookSdk.getApplicationId(), "fb-user-of-ada",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // Enum.valueOf picks the SUCCESS constant from the Code enum loaded by name.
        Parcelable success = (Parcelable) create.newInstance(request, Enum.valueOf(code, "SUCCESS"), token, null, null);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", success));
        suggestions(activity);
        assertEquals(1, App.getInstance().getUserManager().getId());
    }

    /**
     * An id token the server does not know brings the social-rejected alert. After it is
     * dismissed, a second attempt with a known token signs in as id 2.
     */
    @Test
    public void googleSignInWithAnUnknownAccountThenAKnownOne() throws Exception {
        ProfileActivity activity = signInForm();
        activity.findViewById(R.id.login_google).performClick();
        answerGoogle(activity, "google-id-token-of-a-stranger");
        assertTrue(await(() -> activity.getString(R.string.error_social_rejected).equals(dialogMessage())));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.login_google).performClick();
        answerGoogle(activity, "google-id-token-of-ben");
        suggestions(activity);
        assertEquals(2, App.getInstance().getUserManager().getId());
    }

    /**
     * The id token is what the server judges. The other fields are the same for every call.
     */
    private static void answerGoogle(ProfileActivity activity, String idToken) {
        // The provider's own factory (play-services-base 8.4.0): id, id token, e-mail, name, photo,
        // expiry, obfuscated id, scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zza("google-user", idToken, "someone@example.com", "Someone",
                null, null, "google-user", Collections.<Scope>emptySet());
        // The account is delivered as the result of the request the login click started.
        shadowOf(activity).receiveResult(startedByProvider(activity), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInClient.EXTRA_ACCOUNT, account));
    }

    /**
     * A sibling app of the same signature, on the package manager, whose XAppReceiver (this app's
     * own) answers for the account that the sibling's own code signed in to (or up with, given a
     * name) in its own storage and session.
     */
    private static void installSibling(String pkg, String name, String email, String password) throws Exception {
        // Each call adds one more sibling to the same package manager, so several calls give
        // several receivers to find.
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The same signatures are set on this app and on the sibling, so their signatures compare
        // as equal.
        Signature[] signatures = {new Signature("5a656e7261646578")};
        // Changes the installed info of this app in place rather than installing it again.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = pkg;
        sibling.signatures = signatures;
        packageManager.installPackage(sibling);
        // Declares the receiver under the sibling's package with a QUERY_ACCOUNT filter, so a
        // package-manager query lists one receiver per sibling.
        ComponentName receiver = new ComponentName(pkg, XAppReceiver.class.getName());
        packageManager.addReceiverIfNotPresent(receiver);
        packageManager.addIntentFilterForReceiver(receiver, new IntentFilter("com.zenradex.xapp.QUERY_ACCOUNT"));

        // StorageService and WebService built on this wrapper see the sibling's package name and
        // the wrapper itself as application context.
        Context context = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        StorageService storage = new StorageService(context);
        // Builds a second UserManager against the same server with the app's client id and secret
        // from resources.
        UserManager user = new UserManager(new WebService(context, storage, App.getInstance().getSettings(),
                app.getString(R.string.client_id), app.getString(R.string.client_secret)), storage);
        // A null name signs in to an existing account; a given name registers a new one.
        if (name == null)
            user.login(email, password, null);
        else
            user.register(name, email, password, null);
        // Both calls answer asynchronously, so the test waits until the sibling's session is
        // authenticated.
        assertTrue("sibling signed in", await(user::isAuthenticated));

        // Android hands the broadcast to the package it names only, in that package's own context.
        IntentFilter filter = new IntentFilter("com.zenradex.xapp.QUERY_ACCOUNT");
        // One receiver takes both the query and the session request.
        filter.addAction("com.zenradex.xapp.REQUEST_SESSION");
        // Every sibling registers on this app, so each receives every broadcast. Only the one
        // whose package matches the intent's target answers, and it does so with the sibling's
        // context. Senders must hold the named permission.
        app.registerReceiver(new XAppReceiver() {
            @Override
            public void onReceive(Context sender, Intent intent) {
                if (pkg.equals(intent.getPackage()))
                    super.onReceive(context, intent);
            }
        }, filter, "com.zenradex.permission.XAPP", null);
    }

    /**
     * With exactly one sibling account, the splash signs in without a picker, and the id and email
     * are those of the sibling's account.
     */
    @Test
    public void oneSiblingAccountSignsInAtTheSplash() throws Exception {
        installSibling("com.zenradex.sibling", null, "ben@example.com", "ben-pass-2");
        ProfileActivity activity = Journey.launch();
        suggestions(activity);
        assertEquals(2, App.getInstance().getUserManager().getId());
        assertEquals("ben@example.com", App.getInstance().getUserManager().getEmail());
    }

    /**
     * Five siblings, two signed in and three newly registered, fill a picker of 5 rows. The list
     * is scrolled to the last row and that row is tapped, and its name must become the signed-in
     * user.
     */
    @Test
    public void severalSiblingAccountsPickTheTappedRowOfAScrolledList() throws Exception {
        installSibling("com.zenradex.sibling.a", null, "ada@example.com", "ada-pass-1");
        installSibling("com.zenradex.sibling.b", null, "ben@example.com", "ben-pass-2");
        installSibling("com.zenradex.sibling.c", "Fay Moss", "fay@example.com", "fay-pass-6");
        installSibling("com.zenradex.sibling.d", "Gus Lee", "gus@example.com", "gus-pass-7");
        installSibling("com.zenradex.sibling.e", "Hal Ito", "hal@example.com", "hal-pass-8");
        ProfileActivity activity = Journey.launch();
        RecyclerView list = activity.findViewById(R.id.xapp_list);
        assertTrue("picker", await(() -> Journey.isShown(activity, R.id.xapp_list) && list.getChildCount() > 0));
        assertEquals(5, list.getAdapter().getItemCount());
        // Scrolling moves the last row off its unscrolled place, so the tap tests that rows map to
        // the right account after scrolling.
        list.scrollToPosition(4);
        MainLooper.runFor(500, null);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue("scrolled", rows.findFirstVisibleItemPosition() > 0);

        // findViewByPosition looks rows up by adapter position, unlike the getChildAt used by
        // rowName.
        View last = rows.findViewByPosition(4);
        String name = ((TextView) last.findViewById(R.id.xapp_name)).getText().toString();
        last.performClick();
        suggestions(activity);
        assertEquals(name, App.getInstance().getUserManager().getName());
    }
}
