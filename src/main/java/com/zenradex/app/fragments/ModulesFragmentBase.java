/*
 * Lists modules from the subclass's adapter and listens to the ProgressManager for as long as the
 * view exists. The listener is added in onViewCreated and removed in onDestroyView, so changes
 * made while there is no view are not delivered. A tap opens LessonFragment only for an unlocked
 * module.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.zenradex.app.R;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.models.Module;

/**
 * Shows getAdapter()'s modules in the layout's recycler_view, redrawn as the progress changes, and
 * opens a module's lessons, or the certificate, when tapped.
 */
public abstract class ModulesFragmentBase extends AppFragment implements ModuleAdapter.Listener {

    /**
     * Every kind of change redraws the whole list, whatever skill, module or lesson it concerns.
     */
    private final ProgressManager.Listener progressListener = new ProgressManager.Listener() {
        @Override
        public void onProgressChange(Integer skillId, int value) {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onModuleChange(int moduleId) {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onLessonChange(int lessonId) {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onGlobalChange() {
            getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Called on every change as well as at setup, so it must keep returning the adapter the list
     * shows, or the redraw misses it.
     */
    protected abstract ModuleAdapter getAdapter();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getAdapter());
        // Paired with removeListener in onDestroyView, so each view holds exactly one
        // registration.
        getApp().getProgressManager().addListener(progressListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getProgressManager().removeListener(progressListener);
    }

    @Override
    public void onModuleClick(Module module) {
        // A locked module opens nothing and only shows a toast.
        if (getApp().getProgressManager().isModuleUnlocked(module))
            navigate(LessonFragment.forModule(module.getId()));
        else
            Toast.makeText(getContext(), R.string.module_locked_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCertificateClick() {
        navigate(new CertificateFragment());
    }
}
