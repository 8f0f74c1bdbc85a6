package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zenradex.core.models.Module;

import java.util.List;

public class ModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onModuleClick(Module module);
    }

    private Context context;
    private int courseId;
    private List<Module> items;
    private Listener listener;

    public ModuleAdapter(Context context, int courseId, List<Module> items) {
        this.context = context;
        this.courseId = courseId;
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setItems(List<Module> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("J7: module rows");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("J7: module rows");
    }
}
