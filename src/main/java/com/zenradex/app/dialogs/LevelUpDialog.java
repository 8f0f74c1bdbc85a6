/*
 * A level-up popup built on AppInputDialog. create packs the starting level, starting XP and
 * ending XP into the arguments, and onLayoutCreated reads them back to animate a LevelProgressBar
 * against the progress manager's level array. The positive button is a plain continue. The
 * negative button opens the user's own profile, and then the base class click handling still runs.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenradex.app.R;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.views.LevelProgressBar;
import com.zenradex.core.util.BundleBuilder;

public class LevelUpDialog extends AppInputDialog {
    private static final String ARG_FROM_LEVEL = "fromLevel";
    private static final String ARG_FROM_XP = "fromXp";
    private static final String ARG_TO_XP = "toXp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.experience_popup_level_up_title);
        setPositiveButton(R.string.action_continue);
        setNegativeButton(R.string.action_open_profile);
    }

    @Override
    protected boolean onButtonClick(int which) {
        // The return value still comes from super.onButtonClick, so the base class decides what
        // happens after the profile navigation.
        if (which == DialogInterface.BUTTON_NEGATIVE)
            navigate(ProfileLauncher.forUser());
        return super.onButtonClick(which);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_levelup;
    }

    @Override
    protected void onLayoutCreated(Dialog dialog) {
        LevelProgressBar levelProgressBar = (LevelProgressBar) dialog.findViewById(R.id.level_progress_bar);
        Bundle args = getArguments();
        int fromLevel = args.getInt(ARG_FROM_LEVEL);
        int fromXp = args.getInt(ARG_FROM_XP);
        int toXp = args.getInt(ARG_TO_XP);
        // The bar gets the XP gained, not the target. With fromXp 900 and toXp 1150 it animates
        // 250 XP from fromLevel, using the level thresholds from getLevelArray.
        levelProgressBar.setValueAnimated(getApp().getProgressManager().getLevelArray(), fromLevel, fromXp, toXp - fromXp);
    }

    public static LevelUpDialog create(int fromLevel, int fromXp, int toXp) {
        LevelUpDialog dialog = new LevelUpDialog();
        dialog.setArguments(new BundleBuilder()
                .putInt(ARG_FROM_LEVEL, fromLevel)
                .putInt(ARG_FROM_XP, fromXp)
                .putInt(ARG_TO_XP, toXp)
                .toBundle());
        return dialog;
    }
}
