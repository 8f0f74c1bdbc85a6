/*
 * Drives ProfileActivity's settings screens under Robolectric. Each test signs in with the
 * inherited home helper and opens settings from the menu. Helpers fill the edit-profile form and
 * capture the message of any alert a save raises. They also write single-colour PNGs into a
 * temporary folder to answer the avatar picker, and query the stub server over HTTP to see what it
 * stored. Every step polls the main looper with MainLooper.runFor until a fragment or view
 * appears, so each step starts only after the one before it has finished.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenradex.app.fragments.CropImageFragment;
import com.zenradex.app.fragments.profile.HomeFragment;
import com.zenradex.app.fragments.profile.OnboardingFragment;
import com.zenradex.app.fragments.profile.settings.EditProfileFragment;
import com.zenradex.app.fragments.profile.settings.SettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Settings, edit profile and avatar, log out; the language and sound settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends Journey {

    /**
     * Gives each test a fresh directory, removed afterwards, for the PNG files that picture
     * writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Waits up to five seconds until SettingsFragment shows with its logout row visible. It
     * returns the same activity so a test can write settings(home(...)) in one expression.
     */
    private static ProfileActivity settings(ProfileActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue("settings", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof SettingsFragment
                && Journey.isShown(activity, R.id.settings_logout)));
        return activity;
    }

    /**
     * Callers must already be on the settings screen, since only that screen has the edit-profile
     * row. The method returns once EditProfileFragment shows its save button.
     */
    private static void editProfile(ProfileActivity activity) throws Exception {
        activity.findViewById(R.id.settings_edit_profile).performClick();
        assertTrue("edit profile", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof EditProfileFragment
                && Journey.isShown(activity, R.id.edit_save_button)));
    }

    /**
     * Returns null when the save leaves the edit screen without raising a new alert. Otherwise it
     * returns that alert's message and dismisses it, leaving the form open for another try.
     */
    private static String save(ProfileActivity activity, String name, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        // The alert already on record before the click is kept so that an alert left from an
        // earlier save is not taken as the answer to this one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.edit_save_button).performClick();
        // Stops waiting as soon as either the fragment changes or a new AlertDialog appears. The
        // result is ignored because the check below decides which of the two happened; if neither
        // happens within five seconds, null is returned.
        MainLooper.runFor(5000, () -> !(Journey.shown(activity) instanceof EditProfileFragment)
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || ShadowDialog.getLatestDialog() == before)
            return null;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        // Pressing the positive button dismisses the alert, so the next save call starts with no
        // alert showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** Bitmaps are compared by size and the colour at their centre. */
    private static void assertPicture(int width, int height, int color, Bitmap bitmap) {
        // Comparing "WxH" strings makes a failure show both dimensions at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // Only the centre pixel is sampled; for 300x200 that is (150,100). Hex strings make an
        // ARGB mismatch readable.
        assertEquals(Integer.toHexString(color), Integer.toHexString(bitmap.getPixel(width / 2, height / 2)));
    }

    /**
     * Fills a bitmap with one colour and writes it as PNG, for which the quality argument of 100
     * makes no difference. The file URI it returns stands for the picture the user picks.
     */
    private Uri picture(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** What the server serves as the user's avatar, asked in a session of its own. */
    private java.awt.image.BufferedImage avatarOnServer(int userId) throws Exception {
        // Opens a session with client credentials, apart from the app's own session. The greedy
        // regex matches the whole one-line reply and keeps only the sessionId capture group.
        String session = new String(post("Authenticate",
                "{\"clientId\":\"zenradex-app\",\"clientSecret\":\"stub-client-secret\"}", null), StandardCharsets.UTF_8)
                .replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
        return ImageIO.read(new ByteArrayInputStream(post("GetAvatar", "{\"userId\":" + userId + "}", session)));
    }

    /**
     * Posts the UTF-8 body to the server's URL plus "/" plus the action, and returns the whole
     * reply body. The X-Session header is added only when a session is given. HttpURLConnection
     * throws on an error status, which fails the test.
     */
    private byte[] post(String action, String body, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/" + action).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (session != null)
            connection.setRequestProperty("X-Session", session);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A bad address is refused by a local check, and an upper-case form of another account's
     * address is refused as already registered. A valid change returns to settings, and the
     * profile tab then shows the new name as loaded from the server.
     */
    @Test
    public void editNameAndEmailBadEmailRefused() throws Exception {
        ProfileActivity activity = settings(home("ada@example.com", "ada-pass-1"));
        editProfile(activity);
        assertEquals("Ada Stone", text(activity.getWindow().getDecorView(), R.id.input_name));
        assertEquals("ada@example.com", text(activity.getWindow().getDecorView(), R.id.input_email));

        // The invalid-email message is expected with a trailing newline.
        assertEquals(activity.getString(R.string.error_email_invalid) + "\n", save(activity, "Ada Stone", "ada@"));
        assertEquals(activity.getString(R.string.error_email_registered), save(activity, "Ada Stone", "BEN@example.com"));
        // A null result means no alert appeared and the save left the edit screen.
        assertEquals(null, save(activity, "Ada Lovelace", "ada.lovelace@example.com"));
        assertTrue("back in settings", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof SettingsFragment));

        editProfile(activity);
        assertEquals("Ada Lovelace", text(activity.getWindow().getDecorView(), R.id.input_name));
        assertEquals("ada.lovelace@example.com", text(activity.getWindow().getDecorView(), R.id.input_email));
        // Leaves the form without saving. The profile tab is given ten seconds because it loads
        // the name from the server.
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        assertTrue("the server keeps the name", MainLooper.runFor(10000, () -> showsText(activity, R.id.profile_name, "Ada Lovelace")));
    }

    /**
     * Runs two picks in turn: a red 300x200 picture, then a blue 100x300 one. Each is cropped to a
     * square of its shorter side, 200 and then 100. Each crop must show in the form and on the
     * server, so the second upload must replace the first.
     */
    @Test
    public void newAvatarPickedCroppedAndShownTwice() throws Exception {
        ProfileActivity activity = settings(home("ada@example.com", "ada-pass-1"));
        editProfile(activity);
        int[][] picks = {{300, 200, Color.RED}, {100, 300, Color.BLUE}};
        for (int[] pick : picks) {
            activity.findViewById(R.id.edit_change_avatar).performClick();
            // The avatar button must start an ACTION_GET_CONTENT request for a result. The shadow
            // hands that request over so the test can answer it.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture(pick[0], pick[1], pick[2])));
            assertTrue("crop screen", MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof CropImageFragment
                    && Journey.isShown(activity, R.id.crop_save_button)));
            // For example, the first pick gives min(300,200)=200, and the second gives
            // min(100,300)=100.
            int side = Math.min(pick[0], pick[1]);
            assertPicture(side, side, pick[2], ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.crop_image)).getDrawable()).getBitmap());

            activity.findViewById(R.id.crop_save_button).performClick();
            // The width test tells the new bitmap apart from the previous one. In the second round
            // the form still shows the 200-wide avatar until the 100-wide one replaces it.
            assertTrue("new avatar shown", MainLooper.runFor(10000, () -> Journey.shown(activity) instanceof EditProfileFragment
                    && ((ImageView) activity.findViewById(R.id.profile_avatar)).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profile_avatar)).getDrawable()).getBitmap().getWidth() == side));
            assertPicture(side, side, pick[2], ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profile_avatar)).getDrawable()).getBitmap());
            // User id 1 is the id SignInTest asserts after logging in with this same account.
            java.awt.image.BufferedImage served = avatarOnServer(1);
            assertEquals(side + "x" + side, served.getWidth() + "x" + served.getHeight());
            // getRGB returns ARGB, and Color values include alpha, so the opaque colour compares
            // directly.
            assertEquals(pick[2], served.getRGB(side / 2, side / 2));
        }
    }

    /**
     * Logging out must finish the activity, start ProfileActivity again and clear authentication.
     * The new activity must begin at onboarding with its login button.
     */
    @Test
    public void logOutStartsOver() throws Exception {
        ProfileActivity activity = settings(home("ada@example.com", "ada-pass-1"));
        activity.findViewById(R.id.settings_logout).performClick();
        assertTrue("finished", MainLooper.runFor(5000, activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(App.getInstance().getUserManager().isAuthenticated());

        // Building from the captured intent stands for Android launching the next activity.
        ProfileActivity restarted = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertTrue("back to the start", MainLooper.runFor(5000, () -> Journey.shown(restarted) instanceof OnboardingFragment
                && Journey.isShown(restarted, R.id.login_button)));
    }

    /**
     * Switches sound off, then answers a lesson question correctly. The shadow of sounds() must
     * not have recorded sound_correct as played.
     */
    @Test
    public void soundEffectsTurnedOffPlayNoSoundInALesson() throws Exception {
        ProfileActivity activity = settings(home("ada@example.com", "ada-pass-1"));
        activity.findViewById(R.id.settings_sound).performClick();
        activity.onBackPressed();
        assertTrue(MainLooper.runFor(5000, () -> Journey.shown(activity) instanceof HomeFragment));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        await(activity, "Control Flow");
        // With no condition given, the looper runs for the whole second, so the list can settle
        // before the tap.
        MainLooper.runFor(1000, null);
        tap(activity, "Control Flow");
        tap(activity, "if");
        tap(activity, "Check");
        await(activity, "Correct!");
        assertFalse(shadowOf(sounds()).wasResourcePlayed(R.raw.sound_correct));
    }

    /**
     * Checks that the sound toggle writes the value SoundService reads and that the location
     * toggle flips its value. Choosing the second language restarts the app in Spanish. After the
     * restart, titles are in Spanish and sound stays off.
     */
    @Test
    public void languageAndSoundFollowTheSettings() throws Exception {
        ProfileActivity activity = settings(home("ada@example.com", "ada-pass-1"));
        assertEquals("English", text(activity.getWindow().getDecorView(), R.id.settings_language_value));
        activity.findViewById(R.id.settings_sound).performClick();
        assertFalse("what SoundService reads", App.getInstance().getSettings().isSoundEnabled());
        // The starting value is read first because the test asserts only that one click flips it.
        boolean location = App.getInstance().getSettings().isLocationEnabled();
        activity.findViewById(R.id.settings_location).performClick();
        assertEquals(!location, App.getInstance().getSettings().isLocationEnabled());

        activity.findViewById(R.id.settings_language).performClick();
        // Gives the language dialog 200 ms to appear before its list is read.
        MainLooper.runFor(200, null);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the entry the test expects to switch the locale to "es".
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        assertTrue("starts over", MainLooper.runFor(5000, activity::isFinishing));
        assertEquals("es", Locale.getDefault().getLanguage());

        // The restart goes through the splash and the follow suggestions before reaching home.
        ProfileActivity restarted = Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Courses come in the app's language: the app starts over through the splash, which
        // suggests people to follow again on the way home.
        assertTrue("started over", MainLooper.runFor(10000, () -> Journey.isShown(restarted, R.id.follow_continue)));
        restarted.findViewById(R.id.follow_continue).performClick();
        assertTrue("home in Spanish", MainLooper.runFor(10000, () -> Journey.shown(restarted) instanceof HomeFragment
                && "Novedades".equals(String.valueOf(restarted.getSupportActionBar().getTitle()))));
        // The same helper is reused on the restarted activity to reach settings again.
        settings(restarted);
        assertEquals("Español", text(restarted.getWindow().getDecorView(), R.id.settings_language_value));
        assertEquals("Ajustes", String.valueOf(restarted.getSupportActionBar().getTitle()));
        // The sound row is read through Checkable, so its off state must survive the restart.
        assertFalse(((android.widget.Checkable) restarted.findViewById(R.id.settings_sound)).isChecked());
    }
}
