/*
 * Takes the App in its constructor and holds no state or behaviour.
 */
package com.zenradex.app.views;

import com.zenradex.app.App;

/**
 * Kept by App, created on first use, for the views that show the app's images.
 */
public class ImageViewManager {

    public ImageViewManager(App app) {
    }
}
