package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zenradex.core.models.CourseInfo;

import java.util.ArrayList;
import java.util.List;

public class ManageCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onAddClick(CourseInfo course);
        void onResetClick(CourseInfo course);
        void onRemoveClick(CourseInfo course);
    }

    private Context context;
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
        throw new UnsupportedOperationException("J7: manage course rows");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("J7: manage course rows");
    }
}
