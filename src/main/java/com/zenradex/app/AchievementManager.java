package com.zenradex.app;

import com.zenradex.core.ImageManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;

/**
 * Shows the achievements the user unlocks; the ones already dismissed are kept in storage.
 */
public class AchievementManager {

    private static final String IGNORED_KEY = "achievements_ignored";

    private final ImageManager imageManager;
    private final StorageService storage;
    private final SoundService soundService;

    public AchievementManager(ImageManager imageManager, StorageService storage, SoundService soundService) {
        this.imageManager = imageManager;
        this.storage = storage;
        this.soundService = soundService;
    }

    /** Forgets the dismissed achievements, so each may be shown again. */
    public void resetIgnored() {
        storage.remove(IGNORED_KEY);
    }
}
