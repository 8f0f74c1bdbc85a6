/*
 * Shows a dialog for each achievement the user has not dismissed before, loading its icon through
 * ImageManager and playing a sound when the dialog opens. Dismissed ids are kept in storage as one
 * comma-delimited string. isIgnored checks that string before a load starts, the dismiss listener
 * extends it, and resetIgnored clears it so every achievement can show again.
 */
package com.zenradex.app;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;

import com.zenradex.core.ImageManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.models.Achievement;

import java.util.List;

/**
 * Shows the achievements the user unlocks; the ones already dismissed are kept in storage.
 */
public class AchievementManager {

    /**
     * Holds the dismissed ids as "," followed by each id and a comma, e.g. ",4,12,"; "," is the
     * value read when nothing is stored yet.
     */
    private static final String IGNORED_KEY = "achievements_ignored";
    private static final int SOUND_ACHIEVEMENT = 3;

    private final ImageManager imageManager;
    private final StorageService storage;
    private final SoundService soundService;

    public AchievementManager(ImageManager imageManager, StorageService storage, SoundService soundService) {
        this.imageManager = imageManager;
        this.storage = storage;
        this.soundService = soundService;
    }

    /** Shows each achievement not dismissed before: its icon, title and description, with a sound. */
    public void show(List<Achievement> achievements) {
        for (final Achievement achievement : achievements) {
            if (isIgnored(achievement.getId()))
                continue;
            // The icon arrives asynchronously, so the activity is looked up only in the callback,
            // when it may have changed or gone.
            imageManager.getAchievement(achievement.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap icon) {
                    AppActivity activity = App.getInstance().getActivity();
                    // With no active activity the dialog is skipped and the id is not stored, so
                    // the achievement shows again on a later call.
                    if (activity == null || !activity.isActive())
                        return;
                    AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppDialogAccentTheme)
                            .setTitle(achievement.getTitle())
                            .setMessage(achievement.getDescription())
                            .setPositiveButton(R.string.action_ok, null)
                            .create();
                    if (icon != null)
                        dialog.setIcon(new BitmapDrawable(activity.getResources(), icon));
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Appends to the stored string: with ",4," stored, dismissing 12
                            // stores ",4,12,".
                            storage.setString(IGNORED_KEY, storage.getString(IGNORED_KEY, ",") + achievement.getId() + ",");
                        }
                    });
                    dialog.show();
                    soundService.play(SOUND_ACHIEVEMENT);
                }
            });
        }
    }

    private boolean isIgnored(int achievementId) {
        // Searching with commas on both sides keeps id 4 from matching inside ",14,".
        return storage.getString(IGNORED_KEY, ",").contains("," + achievementId + ",");
    }

    /** Forgets the dismissed achievements, so each may be shown again. */
    public void resetIgnored() {
        storage.remove(IGNORED_KEY);
    }
}
