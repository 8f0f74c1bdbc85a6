package com.zenradex.app.fragments.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.CodeManager;
import com.zenradex.app.fragments.AppFragment;

/**
 * Editor with one page per file (web mode); the pages share one CodeManager.
 */
public class PlaygroundPagerFragment extends AppFragment {

    public CodeManager getCodeManager() {
        throw new UnsupportedOperationException("J15: multi-file editor");
    }

    public void initializeCodeFragment(int position, CodeFragment fragment) {
        throw new UnsupportedOperationException("J15: multi-file editor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J15: multi-file editor");
    }
}
