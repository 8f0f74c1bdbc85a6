/*
 * Previews another user in the context of one course's challenges. forChallenge flattens the
 * user's id, name, avatar flag and level, plus a course id, into the arguments. onCreateView
 * rebuilds a User from them, fills the header, loads the avatar, and requests contest statistics
 * from "Challenge/GetContestStats" with userId and courseId. The rebuilt User is kept in a field
 * so both buttons can pass it on. One button dismisses and opens the challenge result screen for
 * that user and course; the other dismisses and opens the profile. The statistics reply fills a
 * wins-to-total bar and two labels when it arrives.
 */
package com.zenradex.app.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.web.GetContestStatsResult;
import com.zenradex.core.web.ParamMap;

public class ProfilePreviewDialog extends AppDialog {

    /**
     * Keys shared by forChallenge and onCreateView; each must match on both sides.
     */
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_USER_NAME = "user_name";
    public static final String ARG_USER_LEVEL = "user_level";
    public static final String ARG_HAS_AVATAR = "has_avatar";
    public static final String ARG_COURSE_ID = "course_id";

    private ImageView userAvatar;
    private TextView userName;
    private TextView userLevel;
    private TextView challengeCourse;
    private TextView challengeWins;
    private TextView challengeLoses;
    private ProgressBar challengeProgress;
    private Button startChallengeButton;
    private Button openProfileButton;

    /**
     * Rebuilt from the arguments; it carries only the id, name, avatar flag and level.
     */
    private User user;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_profile_preview, container, false);

        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        userName = (TextView) rootView.findViewById(R.id.user_name);
        userLevel = (TextView) rootView.findViewById(R.id.user_level);
        challengeCourse = (TextView) rootView.findViewById(R.id.challenge_course);
        challengeProgress = (ProgressBar) rootView.findViewById(R.id.profile_challenge_ratio);
        challengeWins = (TextView) rootView.findViewById(R.id.profile_challenge_wins);
        challengeLoses = (TextView) rootView.findViewById(R.id.profile_challenge_loses);
        openProfileButton = (Button) rootView.findViewById(R.id.open_profile_button);
        startChallengeButton = (Button) rootView.findViewById(R.id.start_challenge_button);

        Bundle args = getArguments();
        // Any field of the original User other than the four stored by forChallenge is not
        // restored here.
        user = new User();
        user.setId(args.getInt(ARG_USER_ID));
        user.setName(args.getString(ARG_USER_NAME));
        user.setHasAvatar(args.getBoolean(ARG_HAS_AVATAR));
        user.setLevel(args.getInt(ARG_USER_LEVEL));
        final int courseId = args.getInt(ARG_COURSE_ID);

        userName.setText(user.getName());
        userLevel.setText(getString(R.string.profile_level_format, user.getLevel()));
        final CourseInfo course = getApp().getCourseManager().getCourseById(courseId);
        challengeCourse.setText(course.getShortName());
        // The placeholder is set first, so it shows while the avatar loads and stays if the user
        // has none.
        userAvatar.setImageResource(R.drawable.no_avatar);
        if (user.hasAvatar()) {
            getApp().getImageManager().getAvatar(user.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // A null bitmap leaves the placeholder in place.
                    if (result != null)
                        userAvatar.setImageBitmap(result);
                }
            });
        }

        startChallengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                navigate(ResultFragment.forUser(user, courseId));
            }
        });

        openProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                navigate(ProfileLauncher.forUser(user));
            }
        });

        // Asynchronous; the listener runs later, possibly after the dialog was paused or
        // dismissed.
        getApp().getWebService()
                .request(GetContestStatsResult.class, "Challenge/GetContestStats", ParamMap.create().add("userId", user.getId()).add("courseId", courseId), new Response.Listener<GetContestStatsResult>() {
                    @Override
                    public void onResponse(GetContestStatsResult response) {
                        // A reply that arrives while the dialog is not resumed is dropped, so no
                        // views or strings are touched then.
                        if (!isResumed()) return;
                        if (response.isSuccessful()) {
                            // Max is total games and progress is wins: 7 wins and 3 losses give
                            // max 10 and progress 7, a 70% fill.
                            challengeProgress.setMax(response.getStats().getTotalLoses() + response.getStats().getTotalWins());
                            challengeProgress.setProgress(response.getStats().getTotalWins());
                            challengeWins.setText(getString(R.string.profile_won_format, response.getStats().getTotalWins()));
                            challengeLoses.setText(getString(R.string.profile_lost_format, response.getStats().getTotalLoses()));
                        }
                    }
                });

        return rootView;
    }

    /**
     * Factory that stores the user fields and course id in the arguments read by onCreateView.
     */
    public static ProfilePreviewDialog forChallenge(User user, int courseId) {
        ProfilePreviewDialog dialog = new ProfilePreviewDialog();
        dialog.setArguments(new BundleBuilder()
                .putInt(ARG_USER_ID, user.getId())
                .putString(ARG_USER_NAME, user.getName())
                .putBoolean(ARG_HAS_AVATAR, user.hasAvatar())
                .putInt(ARG_USER_LEVEL, user.getLevel())
                .putInt(ARG_COURSE_ID, courseId)
                .toBundle());
        return dialog;
    }
}
