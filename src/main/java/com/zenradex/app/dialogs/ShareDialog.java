package com.zenradex.app.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;

import com.zenradex.app.App;
import com.zenradex.app.R;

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

    public static void share(Bitmap bitmap) {
        throw new UnsupportedOperationException("J9: share the certificate image");
    }
}
