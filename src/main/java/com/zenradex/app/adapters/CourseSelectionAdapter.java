/*
 * Supplies course rows for an adapter-backed list or spinner, treating any course with id 0 as a
 * footer with its own layout and no icon or progress. Normal rows show a circle placeholder, the
 * course name and, for user courses, a progress bar. They then load the course icon
 * asynchronously, and a tag check drops results meant for an earlier course. In code-selection
 * mode the progress bar is hidden, and course info entries show their language name instead of the
 * course name.
 */
package com.zenradex.app.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.UserCourse;

import java.util.List;

public class CourseSelectionAdapter extends BaseAdapter {
    private List<CourseBase> courses;
    /**
     * Stays false when the single-argument constructor is used.
     */
    private boolean isCodeSelection;

    public CourseSelectionAdapter(List<CourseBase> courses, boolean isCodeSelection) {
        this(courses);
        this.isCodeSelection = isCodeSelection;
    }

    public CourseSelectionAdapter(List<CourseBase> courses) {
        this.courses = courses;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return courses.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A course with id 0 is the footer, as decided by getItemViewType.
        boolean isFooter = getItemViewType(position) == 1;
        final ImageView icon;
        TextView name;
        ProgressBar progress;

        // A recycled view is reused as is; because there are two view types, a recycled view has
        // the same footer or item layout as the row being drawn.
        if (convertView == null) {
            if (isFooter) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_course_spinner_footer, parent, false);
            } else {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_course_spinner_item, parent, false);
                // Hiding progress once at inflation is enough because the mode is fixed for the
                // adapter's lifetime.
                if (isCodeSelection)
                    convertView.findViewById(R.id.course_progress).setVisibility(View.GONE);
            }
        }

        final CourseBase course = courses.get(position);

        icon = (ImageView) convertView.findViewById(R.id.course_icon);
        name = (TextView) convertView.findViewById(R.id.course_name);
        progress = (ProgressBar) convertView.findViewById(R.id.course_progress);

        // The footer row also takes its name from here, so its text comes from the course object
        // as well.
        if (isCodeSelection && course instanceof CourseInfo) {
            name.setText(((CourseInfo)course).getLanguageName());
        }
        else
            name.setText(course.getName());

        if (!isFooter) {
            icon.setImageResource(R.drawable.circle);
            // The tag records which course the row now shows; when the row is recycled the tag
            // changes, and the late icon is dropped.
            icon.setTag(course.getId());
            final int id = course.getId();

            // Only user courses carry progress; a fraction of 0.456 shows as 45.
            if (!isCodeSelection && course instanceof UserCourse) {
                // The progress fraction is scaled by 100 and truncated.
                progress.setProgress((int) (((UserCourse)course).getProgress() * 100));
            }

            App.getInstance().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null && (Integer) icon.getTag() == id)
                        icon.setImageBitmap(result);
                }
            });
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Id 0 maps to type 1, the footer, and every other id maps to type 0.
        return courses.get(position).getId() == 0 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values that getItemViewType returns.
        return 2;
    }
}
