package com.zenradex.core;

import android.content.Context;

/**
 * Plays the app's sound effects when the settings allow it.
 */
public class SoundService {

    private final Context context;
    private final SettingsManager settings;

    public SoundService(Context context, SettingsManager settings) {
        this.context = context;
        this.settings = settings;
    }

    public void play(int soundId) {
        throw new UnsupportedOperationException("J23: play sound");
    }

    public void requestSound(int... soundIds) {
        throw new UnsupportedOperationException("J23: load sounds");
    }

    public void releaseSound(int... soundIds) {
        throw new UnsupportedOperationException("J23: release sounds");
    }
}
