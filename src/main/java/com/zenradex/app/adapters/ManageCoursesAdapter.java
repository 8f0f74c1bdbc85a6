/*
 * Binds a list of CourseInfo into RecyclerView rows that show the name, a bold learner count and
 * buttons chosen by whether the course is enabled. setCourses replaces the whole list and redraws
 * it. notifyChanged redraws one row after that course's state has changed elsewhere. All buttons
 * in a row share one click handler, which routes by view id to the Listener given through
 * setListener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row for each course: its name and learners, Add for a course the user does not take, Remove
 * and Reset for one the user takes.
 */
public class ManageCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onAddClick(CourseInfo course);
        void onResetClick(CourseInfo course);
        void onRemoveClick(CourseInfo course);
    }

    private Context context;
    /**
     * Starts empty so getItemCount works before setCourses; setCourses keeps the caller's list
     * reference rather than a copy.
     */
    private List<CourseInfo> courses = new ArrayList<>();
    private Listener listener;

    public ManageCoursesAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCourses(List<CourseInfo> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    /**
     * Redraws the row of the given course, if it is listed.
     */
    public void notifyChanged(CourseInfo course) {
        // List.indexOf matches by CourseInfo's equals, so the argument need not be the listed
        // instance; -1 means it is not listed and nothing is redrawn.
        int position = courses.indexOf(course);
        if (position != -1)
            notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; child views are
        // looked up again on every bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_manage_course, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CourseInfo course = courses.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.course_name)).setText(course.getName());
        ((TextView) view.findViewById(R.id.course_details)).setText(context.getString(R.string.course_learners_format,
                StringUtils.toBoldNumberString(course.getLearners())));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any id other than add or remove is taken as reset, the only other button wired
                // to this handler.
                if (v.getId() == R.id.course_add_button)
                    listener.onAddClick(course);
                else if (v.getId() == R.id.course_remove_button)
                    listener.onRemoveClick(course);
                else
                    listener.onResetClick(course);
            }
        };
        for (int id : new int[]{R.id.course_add_button, R.id.course_remove_button, R.id.course_reset_button}) {
            View button = view.findViewById(id);
            button.setOnClickListener(clickListener);
            // Visible when the enabled flag equals "not the add button". An enabled course shows
            // Remove and Reset and hides Add, and a disabled one shows only Add. For example,
            // enabled=true with the add id gives true == false, which is false, so the button is
            // GONE.
            button.setVisibility(course.isEnabled() == (id != R.id.course_add_button) ? View.VISIBLE : View.GONE);
        }
    }
}
