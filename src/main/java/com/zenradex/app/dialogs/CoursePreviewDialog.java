/*
 * Shows a preview card for one course, looked up by the id stored in the arguments: its name,
 * learner count and icon, plus a progress bar when the user's profile has that course. forCourse
 * builds the dialog and puts the id in the arguments bundle, and onCreateView reads it back. The
 * open button dismisses the dialog, stores the course id under CourseFragment.SELECTED_COURSE_KEY
 * in app storage, and then asks the activity to navigate home.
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

import com.zenradex.app.R;
import com.zenradex.app.fragments.CourseFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;

public class CoursePreviewDialog extends AppDialog {

    /**
     * Key shared by forCourse and onCreateView; both must use it for the id to round-trip through
     * the arguments.
     */
    public static final String ARG_COURSE_ID = "course_id";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_course_preview, container, false);
        final ImageView courseIcon = (ImageView) rootView.findViewById(R.id.course_icon);
        final TextView courseName = (TextView) rootView.findViewById(R.id.course_name);
        final TextView courseDetails = (TextView) rootView.findViewById(R.id.course_details);
        final ProgressBar courseProgress = (ProgressBar) rootView.findViewById(R.id.course_progress);
        final Button openButton = (Button) rootView.findViewById(R.id.course_open_button);

        // Bundle.getInt returns 0 for a missing key, so a dialog not built through forCourse looks
        // up course 0.
        final int courseId = getArguments().getInt(ARG_COURSE_ID);
        final CourseInfo course = getApp().getCourseManager().getCourseById(courseId);
        // If no course matches, the views keep their layout defaults, but the open button below is
        // still wired with the same id.
        if (course != null) {
            courseName.setText(course.getName());
            courseDetails.setText(getString(R.string.course_learners_format, StringUtils.toBoldNumberString(course.getLearners())));
            // The icon loads through a listener, and the bitmap it delivers is put into the
            // ImageView as it is.
            getApp().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    courseIcon.setImageBitmap(result);
                }
            });

            UserCourse userCourse = getApp().getUserManager().getProfile().getSkill(courseId);
            if (userCourse != null) {
                // Progress is treated as a fraction and scaled by 100, and the int cast truncates:
                // 0.425 becomes 42.5, then 42.
                courseProgress.setProgress((int) (userCourse.getProgress() * 100.0f));
            } else {
                // GONE also removes the bar's space from the layout when the profile has no entry
                // for this course.
                courseProgress.setVisibility(View.GONE);
            }
        }

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The id is written to storage before navigateHome is called, so it is already
                // saved when navigation runs.
                getApp().getStorage().setInt(CourseFragment.SELECTED_COURSE_KEY, courseId);
                getApp().getActivity().navigateHome(0);
            }
        });
        return rootView;
    }

    public static CoursePreviewDialog forCourse(int courseId) {
        CoursePreviewDialog dialog = new CoursePreviewDialog();
        dialog.setArguments(new BundleBuilder()
                .putInt(ARG_COURSE_ID, courseId)
                .toBundle());
        return dialog;
    }
}
