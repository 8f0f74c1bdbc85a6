/*
 * Loads sound effects into one SoundPool, created on first use, and plays them by the small sound
 * ids that index RESOURCES. samples maps each requested sound to the pool's sample id. waiting
 * holds the samples that play asked for before their load finished, and onLoadComplete plays them.
 */
package com.zenradex.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.zenradex.app.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays the app's sound effects when the settings allow it. Sounds: 1 correct answer, 2 wrong
 * answer, 3 achievement. A screen requests the sounds it plays ahead of time and releases them
 * when it goes; a sound played without a request is loaded first and played once it is ready.
 */
public class SoundService implements SoundPool.OnLoadCompleteListener {

    /**
     * Index 0 holds no sound, so sound ids start at 1.
     */
    private static final int[] RESOURCES = {0, R.raw.sound_correct, R.raw.sound_wrong, R.raw.sound_achievement};

    private final Context context;
    private final SettingsManager settings;
    // Sound id -> the pool's sample id.
    private final SparseIntArray samples = new SparseIntArray();
    // Samples to play as soon as they are loaded.
    private final Set<Integer> waiting = new HashSet<>();
    private SoundPool pool;

    public SoundService(Context context, SettingsManager settings) {
        this.context = context;
        this.settings = settings;
    }

    public void play(int soundId) {
        if (!settings.isSoundEnabled())
            return;
        // SparseIntArray returns 0 for a missing key, so 0 means the sound was never requested or
        // has been released.
        if (samples.get(soundId) == 0) {
            requestSound(soundId);
            waiting.add(samples.get(soundId));
            return;
        }
        pool.play(samples.get(soundId), 1, 1, 1, 0, 1);
    }

    public void requestSound(int... soundIds) {
        if (pool == null) {
            // Up to 4 sounds at once on the music stream; the pool is created on the first request
            // and kept afterwards.
            pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            pool.setOnLoadCompleteListener(this);
        }
        for (int id : soundIds) {
            if (samples.get(id) == 0)
                samples.put(id, pool.load(context, RESOURCES[id], 1));
        }
    }

    public void releaseSound(int... soundIds) {
        for (int id : soundIds) {
            int sample = samples.get(id);
            if (sample != 0) {
                pool.unload(sample);
                samples.delete(id);
                // Taking the sample out of waiting stops a load still in progress from playing it
                // after the release.
                waiting.remove(sample);
            }
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // remove returns true only for samples that play asked for, so sounds merely requested
        // stay silent when loaded; status 0 marks a successful load.
        if (waiting.remove(sampleId) && status == 0)
            soundPool.play(sampleId, 1, 1, 1, 0, 1);
    }
}
