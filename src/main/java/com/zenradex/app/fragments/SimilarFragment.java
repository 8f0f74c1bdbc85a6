/*
 * Lists the catalog courses that have no skill in the user's profile and enables the one the user
 * taps. onCreate fills the courses list once, so the adapter built in onCreateView shows that
 * snapshot. onItemClick sends Profile/ToggleCourse; on success it marks the course enabled,
 * refreshes the profile, stores the course id under CourseFragment.SELECTED_COURSE_KEY and then
 * navigates home.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CourseSelectionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Courses to take after a finished one: those of the catalog the user does not take yet. A tap adds
 * the course and opens it in the Learn tab.
 */
public class SimilarFragment extends AppFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled only in onCreate and not changed afterwards, so a list position indexes it directly.
     */
    private final List<CourseBase> courses = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.similar_title);
        for (CourseInfo course : getApp().getCourseManager().getCourses()) {
            // A null skill for the course id means the profile does not hold the course yet; only
            // those courses are offered.
            if (getApp().getUserManager().getProfile().getSkill(course.getId()) == null)
                courses.add(course);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_similar, container, false);
        ListView list = rootView.findViewById(android.R.id.list);
        list.setEmptyView(rootView.findViewById(android.R.id.empty));
        list.setAdapter(new CourseSelectionAdapter(courses));
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because onCreate adds only CourseInfo items.
        final CourseInfo course = (CourseInfo) courses.get(position);
        getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse",
                ParamMap.create().add("courseId", course.getId()).add("enable", true), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        if (!response.isSuccessful()) {
                            // The liveness check comes before the dialogs because they need this
                            // fragment's context and child fragment manager.
                            if (!isAlive())
                                return;
                            if (response.getError() == ServiceError.NO_CONNECTION)
                                MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                            else
                                MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                            return;
                        }
                        course.setEnabled(true);
                        // The Learn tab selects the course once the profile lists it.
                        getApp().getUserManager().updateProfile(new Response.Listener<ProfileResult>() {
                            @Override
                            public void onResponse(ProfileResult result) {
                                // The id is stored whatever the profile result and even after this
                                // fragment is gone; only the navigation needs a live fragment.
                                getApp().getStorage().setInt(CourseFragment.SELECTED_COURSE_KEY, course.getId());
                                if (isAlive())
                                    getApp().getActivity().navigateHome(0);
                            }
                        });
                    }
                });
    }
}
