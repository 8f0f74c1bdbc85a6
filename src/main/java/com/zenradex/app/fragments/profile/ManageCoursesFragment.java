/*
 * Lists the user's courses so each can be enabled, disabled or have its progress reset. onCreate
 * sorts the course manager's list, hands it to the adapter and registers this fragment as the
 * adapter's listener. The adapter's add and remove callbacks both go through toggleCourse, which
 * changes the course locally before the server call and reverts it if the server reports failure.
 * A reset first asks for confirmation in a dialog, and local progress changes only after the
 * server confirms.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.ManageCoursesAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageCoursesFragment extends AppFragment implements ManageCoursesAdapter.Listener {

    /**
     * Created in onCreate, which the fragment lifecycle runs before onCreateView attaches this
     * adapter to the RecyclerView.
     */
    private ManageCoursesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName("Manage courses");
        adapter = new ManageCoursesAdapter(getContext());
        // Collections.sort reorders the list instance that getCourses returns, in place.
        List<CourseInfo> courses = getApp().getCourseManager().getCourses();
        // Enabled courses first, then by learner count, highest first
        Collections.sort(courses, new Comparator<CourseInfo>() {
            public int compare(CourseInfo lhs, CourseInfo rhs) {
                // When both courses share the same enabled state, the one with more learners comes
                // first: 500 against 200 returns -1, so 500 sorts ahead. When the states differ,
                // the disabled course sorts after, so an enabled course with 10 learners precedes
                // a disabled one with 1000.
                if (lhs.isEnabled() == rhs.isEnabled())
                    return lhs.getLearners() < rhs.getLearners() ? 1 : lhs.getLearners() == rhs.getLearners() ? 0 : -1;
                return !lhs.isEnabled() ? 1 : -1;
            }
        });
        // The adapter receives the list after sorting, so row order follows the comparator.
        adapter.setCourses(courses);
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_courses, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * The change is optimistic: the flag is set and the row redrawn before the request, so the row
     * updates at once. The revert on failure sets the opposite of enable rather than a saved
     * earlier value. Unlike a reset, a failed toggle shows no error dialog.
     */
    protected void toggleCourse(final CourseInfo course, final boolean enable) {
        course.setEnabled(enable);
        adapter.notifyChanged(course);
        getApp().getWebService().request(ServiceResult.class, "Profile/ToggleCourse",
                ParamMap.create()
                .add("courseId", course.getId())
                .add("enable", enable),
                new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                if (response.isSuccessful()) {
                    // On success the user manager is asked to update the profile, with a null
                    // argument.
                    getApp().getUserManager().updateProfile(null);
                } else {
                    // Revert the optimistic change
                    course.setEnabled(!enable);
                    adapter.notifyChanged(course);
                }
            }
        });
    }

    @Override
    public void onAddClick(final CourseInfo course) {
        // Adding a course is the same request as removing one, with enable set to true.
        toggleCourse(course, true);
    }

    @Override
    public void onResetClick(final CourseInfo course) {
        // Nothing is sent until the user confirms; cancelling or dismissing the dialog leaves
        // progress untouched.
        MessageDialog.build(getContext())
                .setTitle(R.string.profile_reset_title)
                .setMessage(R.string.profile_reset_text)
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_reset)
                .setListener((int result) -> {
                    // Only the positive button sends the ResetProgress request.
                    if (result == AlertDialog.BUTTON_POSITIVE) {
                        getApp().getWebService()
                                .request(ServiceResult.class, "ResetProgress",
                                        ParamMap.create().add("courseId", course.getId()),
                                        new Response.Listener<ServiceResult>() {
                                            @Override
                                            public void onResponse(ServiceResult response) {
                                                if (response.isSuccessful()) {
                                                    // The profile's entry for this course, if it has
                                                    // one, is zeroed only after the server reports
                                                    // success.
                                                    UserCourse skill = getApp().getUserManager().getProfile().getSkill(course.getId());
                                                    if (skill != null)
                                                        skill.setProgress(0);
                                                    // The progress manager is reset, and the user
                                                    // manager told of the reset, only when it currently
                                                    // holds this same course. Progress loaded for
                                                    // another course is left alone.
                                                    if (getApp().getProgressManager().getCourseId() == course.getId()) {
                                                        getApp().getProgressManager().reset();
                                                        getApp().getUserManager().notifyReset();
                                                    }
                                                } else {
                                                    // A failed reset shows the no-connection dialog only
                                                    // for NO_CONNECTION; every other error gets the
                                                    // generic dialog.
                                                    if (response.getError() == ServiceError.NO_CONNECTION)
                                                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                                                    else
                                                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                                                }
                                            }
                                        });
                    }
                })
                .create().show(getChildFragmentManager());
    }

    @Override
    public void onRemoveClick(CourseInfo course) {
        // Removing a course sends the toggle request with enable set to false.
        toggleCourse(course, false);
    }
}
