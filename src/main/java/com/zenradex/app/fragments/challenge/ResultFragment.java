package com.zenradex.app.fragments.challenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.User;
import com.zenradex.core.util.BundleBuilder;

/**
 * A contest's result, or a new challenge against an opponent in a course.
 */
public class ResultFragment extends AppFragment {
    private static final String ARG_CONTEST_ID = "contest_id";
    private static final String ARG_OPPONENT = "opponent";
    private static final String ARG_COURSE_ID = "course_id";

    public static ResultFragment forNotifications(int contestId) {
        return create(new BundleBuilder().putInt(ARG_CONTEST_ID, contestId).toBundle());
    }

    public static ResultFragment forUser(User opponent, int courseId) {
        return create(new BundleBuilder().putString(ARG_OPPONENT, new Gson().toJson(opponent)).putInt(ARG_COURSE_ID, courseId).toBundle());
    }

    private static ResultFragment create(Bundle args) {
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("J18: contest result");
    }
}
