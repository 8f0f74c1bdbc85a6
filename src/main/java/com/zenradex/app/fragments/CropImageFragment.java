package com.zenradex.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Crops a picked image; the picker's result Intent carries the aspect in "aspect_x" / "aspect_y".
 */
public class CropImageFragment extends AppFragment {
    private static final String ARG_DATA = "data";

    public static CropImageFragment forProfile(Intent data) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J13: crop the avatar");
    }
}
