/*
 * Hands a text or a bitmap to another app through the Android share chooser, which is started from
 * the App's current activity. The bitmap is first written to a cache file and passed on as a
 * content URI.
 */
package com.zenradex.app.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zenradex.app.App;
import com.zenradex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares through the system's chooser of apps.
 */
public class ShareDialog {

    /** Base of the web links to shared items; it ends with "/". */
    public static String getShareUriBase() {
        return "http://www.codeschool.example/";
    }

    public static void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        App app = App.getInstance();
        app.getActivity().startActivity(Intent.createChooser(intent, app.getString(R.string.action_share)));
    }

    /** The image goes as a PNG file in the cache, which the app picked may read through the FileProvider. */
    public static void share(Bitmap bitmap) {
        App app = App.getInstance();
        // The file name is fixed, so each shared image overwrites the previous one.
        File file = new File(app.getCacheDir(), "shared/image.png");
        // Creates the "shared" folder; without it, opening the stream fails on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A write failure shows a toast and returns before any chooser opens.
            Toast.makeText(app, R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // The authority must be the one the FileProvider is declared with, and its paths must
        // cover the cache's "shared" folder, or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file));
        // Lets the chosen app read the content URI without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.getActivity().startActivity(Intent.createChooser(intent, app.getString(R.string.action_share)));
    }
}
