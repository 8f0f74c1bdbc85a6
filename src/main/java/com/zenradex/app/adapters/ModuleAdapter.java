/*
 * Lists a course's modules followed by a single certificate row, all built from the same layout.
 * Each bind asks the app's ProgressManager for unlock state and progress, so a row shows that
 * state as it was when bound. Locked rows are dimmed and show a lock icon but still take clicks.
 * Clicks go to the Listener, and the certificate row is reported through its own method.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.models.Module;

import java.util.List;

/**
 * A row for each module (its name, the user's progress in it, locked until ProgressManager opens
 * it), then the certificate row with the course's progress.
 */
public class ModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onModuleClick(Module module);
        void onCertificateClick();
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

    /** The certificate row follows the modules, so an empty list has no rows at all. */
    @Override
    public int getItemCount() {
        return items.isEmpty() ? 0 : items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_module_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgressManager progressManager = App.getInstance().getProgressManager();
        TextView name = holder.itemView.findViewById(R.id.module_name);
        ProgressBar progress = holder.itemView.findViewById(R.id.module_progress);
        // The certificate sits at the extra last position: with 3 modules, positions 0 to 2 are
        // modules and position 3 is the certificate.
        boolean isCertificate = position == items.size();
        final Module module = isCertificate ? null : items.get(position);
        // The certificate row is always treated as unlocked; only module rows are checked with
        // ProgressManager.
        boolean isUnlocked = isCertificate || progressManager.isModuleUnlocked(module);
        if (isCertificate) {
            name.setText(R.string.certificate_title);
            // The certificate row shows ProgressManager's overall percentage, while module rows
            // show their own progress.
            progress.setProgress(progressManager.getPercent());
        } else {
            name.setText(module.getName());
            progress.setProgress(progressManager.getModuleProgress(module));
        }
        // Lock icon and alpha are set on every bind because a recycled view keeps the previous
        // row's state.
        holder.itemView.findViewById(R.id.module_locked).setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
        holder.itemView.setAlpha(isUnlocked ? 1f : 0.5f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // module is null only for the certificate row.
                if (module == null)
                    listener.onCertificateClick();
                else
                    listener.onModuleClick(module);
            }
        });
    }
}
