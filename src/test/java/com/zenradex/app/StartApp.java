/*
 * Launches the app through Journey's launch, lets the main looper run, and saves a PNG of the
 * screen, then prints the file's path. screenshot draws the decor view into a bitmap. If a dialog
 * is showing, it dims that picture and centres the dialog's own decor view over it.
 */
package com.zenradex.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the stub API server, points the app at it, and launches the app in its host,
 * Robolectric, which creates App and the launcher ProfileActivity from the manifest. The main looper runs for a
 * while (the network included), then the window, with any dialog on top, is written to a PNG file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Journey {

    @Test
    public void start() throws Exception {
        ProfileActivity activity = launch();
        MainLooper.runFor(5000, null);
        System.out.println("screenshot: " + screenshot(activity, "start").getAbsolutePath());
    }

    /** Draws the activity's window and the latest showing dialog over it into target/screenshots/<name>.png. */
    static File screenshot(ProfileActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Half-transparent black (alpha 128 of 255) over the whole window, so the dialog
            // stands out from what lies under it.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog: a 1080×1920 window and a 900×600 dialog give an offset of (90,
            // 660).
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/screenshots/" + name + ".png");
        // The folder is relative to the working directory; an existing folder is fine, since the
        // result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
