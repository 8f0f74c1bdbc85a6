/*
 * Gives each Robolectric test its own stub API server and the static steps that take
 * ProfileActivity from launch to a signed-in home. The steps build on one another: signInForm
 * launches the activity and waits for the form, signIn fills the form through logIn and passes the
 * follow suggestions, and home also dismisses the one-app offer. Every wait goes through
 * MainLooper.runFor and asserts when time runs out, so a journey that stalls fails with the name
 * of the screen it never reached. The text helpers search the newest showing dialog before the
 * activity's window, and tap climbs from the found text to the view that takes the click.
 */
package com.zenradex.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.dialogs.OneAppDialog;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.SoundService;
import com.zenradex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

/**
 * The ways a user takes into the app, from its launcher, for the tests of what lies beyond; and the
 * stub server of each test (started before it, with the app pointed at it, and stopped after it).
 */
public abstract class Journey {

    /**
     * Assigned before every test by startServer and stopped after it; a subclass may stop it
     * earlier to make the app's requests fail.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = server();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the stub server and points the app's web service at it. */
    public static ApiServer server() throws Exception {
        ApiServer server = ApiServer.start();
        // The URL sits in the app's settings for the whole process, so a test that blanks it to
        // cut the connection must put the saved value back.
        App.getInstance().getSettings().setApiUrl(server.getUrl());
        return server;
    }

    public static ProfileActivity launch() {
        // setup() takes the activity through create, start and resume to a visible window, as a
        // launcher start would.
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    /** The fragment the activity shows. */
    public static Fragment shown(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The page of that type of the screen shown (a tab of home or of a profile); null when it has none. */
    public static <T extends Fragment> T page(ProfileActivity activity, Class<T> type) {
        // Only the direct child fragments of the shown screen are searched, and the first instance
        // of the type wins; with no screen shown this throws on the null fragment.
        for (Fragment fragment : shown(activity).getChildFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    public static boolean isShown(ProfileActivity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every ancestor to be visible and attached, so a view in a hidden tab
        // or a closed dialog counts as not shown.
        return view != null && view.isShown();
    }

    /** First start: the splash's sign-in form. */
    public static ProfileActivity signInForm() throws Exception {
        ProfileActivity activity = launch();
        assertTrue("sign-in form", MainLooper.runFor(10000, () -> isShown(activity, R.id.login_button)));
        return activity;
    }

    /** The sign-in form shown, filled in and sent. */
    public static void logIn(ProfileActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        // The fields are set before the click so the form reads them; nothing waits here, so
        // callers wait for the screen that follows.
        activity.findViewById(R.id.login_button).performClick();
    }

    /** First start: the sign-in form, filled in and sent; then the follow suggestions, and Continue to home. */
    public static ProfileActivity signIn(String email, String password) throws Exception {
        ProfileActivity activity = signInForm();
        logIn(activity, email, password);
        assertTrue("follow suggestions", MainLooper.runFor(10000, () -> isShown(activity, R.id.follow_continue)));
        activity.findViewById(R.id.follow_continue).performClick();
        assertTrue("home", MainLooper.runFor(10000, () -> shown(activity) instanceof HomeFragment));
        return activity;
    }

    /** Signed in to home, where the one-app offer that greets the first home is put off with "Not now". */
    public static ProfileActivity home(String email, String password) throws Exception {
        ProfileActivity activity = signIn(email, password);
        assertTrue("one-app offer", MainLooper.runFor(10000, () -> offer(activity) != null));
        offer(activity).findViewById(R.id.cancel_button).performClick();
        // Half a second lets the dismissal finish, so later text searches no longer meet the
        // dialog.
        MainLooper.runFor(500, null);
        return activity;
    }

    private static Dialog offer(ProfileActivity activity) {
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OneAppDialog.class.getName());
        // Null before the fragment is added, before it has made its dialog, and after the dialog
        // is dismissed, so a wait for non-null sees only a dialog that can be pressed.
        return offer != null && offer.getDialog() != null && offer.getDialog().isShowing() ? offer.getDialog() : null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether the activity shows the view of that id with this text. */
    public static boolean showsText(ProfileActivity activity, int id, String text) {
        View view = activity.findViewById(id);
        // Matches the whole text exactly; false for a missing id, a view that is not a TextView,
        // or a hidden one.
        return view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString());
    }

    /** The shown view with this text under root; null when there is none. */
    public static View find(View root, String text) {
        // contentEquals compares characters only, so styled text matches its plain string; the
        // search is depth first, so the first match in child order wins.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText()))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view with this text, in the newest showing dialog that has one, else in the activity. */
    public static View find(ProfileActivity activity, String text) {
        // Robolectric keeps every dialog shown during the test in the order shown, dismissed ones
        // included; hence the isShowing check below.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walking from the end makes the newest dialog win, so text that is both in a dialog and
        // behind it in the activity resolves to the dialog.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (view != null) return view;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Waits until the text shows. */
    public static void await(ProfileActivity activity, String text) throws Exception {
        assertTrue(text, MainLooper.runFor(10000, () -> find(activity, text) != null));
    }

    /** Taps the text, once it shows: its row of a list, or the clickable view that holds it. */
    public static void tap(ProfileActivity activity, String text) throws Exception {
        await(activity, text);
        View view = find(activity, text);
        // Text inside a list row is not itself a click target, so the climb stops at the row the
        // AdapterView holds; elsewhere it stops at the first clickable ancestor.
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable())
            view = (View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A row reports its click through performItemClick with its position and id, so the
            // list's item listener runs as it would for a touch.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Gives the tap's effects, such as fragment transactions and dialogs, time to run before
        // the next step.
        MainLooper.runFor(300, null);
    }

    /** The row at that position, scrolled into view. */
    public static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        MainLooper.runFor(300, null);
        // RecyclerView binds only rows in its laid-out range; without the scroll and the looper
        // run the holder here can be null, and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The image that the load hands over, once it has come; the image manager keeps it from then on. */
    public static Bitmap image(Consumer<ImageManager.Listener> load) throws Exception {
        Bitmap[] image = new Bitmap[1];
        // The listener writes into a one-element array because the lambda can only capture
        // effectively final locals.
        load.accept(result -> image[0] = result);
        assertTrue("image", MainLooper.runFor(5000, () -> image[0] != null));
        return image[0];
    }

    /**
     * A row bound to one position, and at once to another whose image is kept: once the first's
     * image has come too, the row's view of that id shows the second's.
     */
    public static <H extends RecyclerView.ViewHolder> void rebind(RecyclerView.Adapter<H> adapter, H holder, int first,
                                                                   int second, int imageId, Bitmap secondImage) throws Exception {
        adapter.bindViewHolder(holder, first);
        adapter.bindViewHolder(holder, second);
        // A second for the first binding's load to finish; its late image must not replace the
        // second's.
        MainLooper.runFor(1000, null);
        // assertSame checks identity, so even an equal copy of the image fails.
        assertSame(secondImage, ((BitmapDrawable) ((ImageView) holder.itemView.findViewById(imageId)).getDrawable()).getBitmap());
    }

    /** The pool that SoundService plays its sounds from. */
    public static SoundPool sounds() throws Exception {
        // Reads the private field by reflection; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field pool = SoundService.class.getDeclaredField("pool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(App.getInstance().getSoundService());
    }
}
