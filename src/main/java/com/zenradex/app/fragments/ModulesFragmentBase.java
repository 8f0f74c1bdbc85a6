package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenradex.app.R;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.core.models.Module;

/**
 * Shows getAdapter()'s modules in the layout's recycler_view and opens a module when it is tapped.
 */
public abstract class ModulesFragmentBase extends AppFragment implements ModuleAdapter.Listener {

    protected abstract ModuleAdapter getAdapter();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getAdapter());
    }

    @Override
    public void onModuleClick(Module module) {
        throw new UnsupportedOperationException("J8: open a module's lessons");
    }
}
