/*
 * Lists the modules of the user's chosen course under a header that shows the course name, icon
 * and progress, with a picker for switching courses. refreshCourses builds the picker list from
 * the profile's courses plus a trailing entry for managing courses, restores the saved choice, and
 * routes it through the dialog click handler. That handler either opens course management or calls
 * loadCourse. loadCourse saves the choice under SELECTED_COURSE_KEY, clears the list and asks the
 * course manager for the course; the callbacks compare against selectedCourseId so that only the
 * latest pick changes the screen. Between onCreateView and onDestroyView the fragment listens for
 * profile updates, and each update rebuilds the list and any open picker.
 */
package com.zenradex.app.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.app.adapters.CourseSelectionAdapter;
import com.zenradex.app.adapters.ModuleAdapter;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.fragments.profile.ManageCoursesFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.RecyclerViewHeader;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.CourseBase;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.UserCourse;

import java.util.ArrayList;
import java.util.List;

public class CourseFragment extends ModulesFragmentBase implements DialogInterface.OnClickListener, View.OnClickListener, UserManager.ProfileListener {
    /**
     * A stored value of 0 counts as no saved choice; refreshCourses looks up the course only when
     * the value is above 0.
     */
    public static final String SELECTED_COURSE_KEY = "selected_course_id";

    private ModuleAdapter adapter;
    private LoadingView loadingView;

    private List<CourseBase> courses;
    private ProgressBar courseProgress;
    private ImageView courseIcon;
    private TextView courseName;
    private View spinner;
    private View noCourses;
    private PickerDialog pickerDialog;
    /**
     * 0 means no course is loaded, which is also the id of the manage entry.
     */
    private int selectedCourseId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, so a recreated view reuses it and its
        // listener.
        adapter = new ModuleAdapter(getContext(), 0, new ArrayList<>());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_course, container, false);
        spinner = rootView.findViewById(R.id.course_spinner);
        loadingView = rootView.findViewById(R.id.loading_view);
        courseIcon = rootView.findViewById(R.id.course_icon);
        courseName = rootView.findViewById(R.id.course_name);
        courseProgress = rootView.findViewById(R.id.course_progress);
        noCourses = rootView.findViewById(R.id.no_courses);
        rootView.findViewById(R.id.no_courses_button).setOnClickListener(this);
        rootView.findViewById(R.id.change_course_button).setOnClickListener(this);
        spinner.setOnClickListener(this);

        refreshCourses();
        getApp().getUserManager().addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the addListener call in onCreateView, so profile updates stop once the views are
        // gone.
        getApp().getUserManager().removeListener(this);
    }

    /**
     * A page already made reads the stored selection again when shown: a course preview's Open
     * stores it while the page is away.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null)
            refreshCourses();
    }

    /**
     * The profile's list is copied so that appending the manage entry leaves the profile
     * unchanged. A size above 1 means at least one real course exists. For example, courses 12 and
     * 40 with 40 saved give the list [12, 40, manage] and position 1, which loads course 40; an id
     * that is saved but absent falls back to position 0.
     */
    protected void refreshCourses() {
        courses = new ArrayList<>(getApp().getUserManager().getProfile().getSkills());

        // Trailing entry with id 0 opens the course management screen
        CourseBase manageCourse = new CourseBase() {
            @Override
            public int getId() {
                return 0;
            }

            @Override
            public String getName() {
                return "Manage your courses";
            }
        };
        courses.add(manageCourse);

        if (courses.size() > 1) {
            int pos = 0;
            int courseId = getApp().getStorage().getInt(SELECTED_COURSE_KEY, 0);
            if (courseId > 0) {
                for (int i = 0; i < courses.size(); i++) {
                    CourseBase course = courses.get(i);
                    if (course.getId() == courseId) {
                        pos = i;
                        break;
                    }
                }
            }
            // This reuses the picker path, so re-selecting the already-loaded course does not
            // reload it unless its list is empty.
            onClick(null, pos);
            spinner.setVisibility(View.VISIBLE);
            noCourses.setVisibility(View.GONE);
        } else {
            adapter.setItems(new ArrayList<>());
            spinner.setVisibility(View.GONE);
            noCourses.setVisibility(View.VISIBLE);
            // Resetting to 0 makes sure a course added later counts as a new pick and gets loaded.
            selectedCourseId = 0;
        }
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        RecyclerViewHeader header = rootView.findViewById(R.id.recycler_view_header);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        header.attachTo(recyclerView);
    }

    /**
     * selectedCourseId is set before the request so that the callbacks can tell whether a newer
     * pick has replaced this one. The list is cleared at once so modules of the previous course
     * are not shown while loading.
     */
    private void loadCourse(final int id) {
        selectedCourseId = id;
        getApp().getStorage().setInt(SELECTED_COURSE_KEY, selectedCourseId);
        updateSpinnerView(id);
        loadingView.setMode(1);
        adapter.setItems(new ArrayList<>());

        getApp().getCourseManager().loadCourse(id, new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                // A course picked meanwhile has its own load; this late answer is not shown.
                if (selectedCourseId != id)
                    return;
                // The progress manager is pointed at the same course only after the course itself
                // has loaded.
                getApp().getProgressManager().loadCourse(id);
                loadingView.setMode(0);
                adapter.setCourseId(getApp().getCourseManager().getCourseId());
                adapter.setItems(getApp().getCourseManager().getCourse().getModules());
            }

            @Override
            public void onFailure() {
                if (selectedCourseId != id)
                    return;
                loadingView.setMode(2);
            }
        });
    }

    /**
     * The header updates only when the profile has a course with this id; otherwise it stays
     * unchanged. Progress 0.375 becomes 37, because the int cast truncates. The icon arrives
     * through a callback and is applied only if the same course is still selected, so an icon for
     * an earlier pick is dropped.
     */
    private void updateSpinnerView(final int id) {
        for (UserCourse course : getApp().getUserManager().getProfile().getSkills()) {
            if (course.getId() != id)
                continue;

            courseName.setText(course.getName());
            // Progress is a fraction.
            final int progress = (int) (course.getProgress() * 100);
            courseProgress.post(new Runnable() {
                @Override
                public void run() {
                    courseProgress.setProgress(progress);
                }
            });

            Log.i("UpdateProgress", String.valueOf(progress));
            getApp().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null && selectedCourseId == id)
                        courseIcon.setImageBitmap(result);
                }
            });
            break;
        }
    }

    @Override
    protected ModuleAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same courses list that the picker's adapter was built from.
        int newCourseId = courses.get(which).getId();
        if (newCourseId == 0) {
            navigate(new ManageCoursesFragment());
        } else if (newCourseId != selectedCourseId) {
            loadCourse(newCourseId);
        } else {
            // Picking the current course again reloads it only when its list is empty and no load
            // is running, as after a failed load.
            if (adapter.getItemCount() == 0 && loadingView.getMode() != 1) {
                loadCourse(newCourseId);
            }
            updateSpinnerView(newCourseId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_spinner:
            case R.id.change_course_button:
                showCoursePicker();
                break;
            case R.id.no_courses_button:
                navigate(new ManageCoursesFragment());
                break;
            // The picker is dismissed first, and navigation is posted to the main thread's queue
            // so that it runs after this click and the dismissal have been handled.
            case R.id.manage_courses_button:
                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                    pickerDialog = null;
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        navigate(new ManageCoursesFragment());
                    }
                });
        }
    }

    /**
     * A fresh header and dialog are built from the current courses list each time. The dialog is
     * kept in pickerDialog so the manage button and profile updates can close it.
     */
    protected void showCoursePicker() {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.view_course_picker_header, null, false);
        header.findViewById(R.id.manage_courses_button).setOnClickListener(this);

        pickerDialog = PickerDialog.build(getContext())
                .setAdapter(new CourseSelectionAdapter(courses))
                .setListener(this)
                .setCustomTitleView(header)
                .create();
        pickerDialog.show(getChildFragmentManager());
    }

    /**
     * The list is rebuilt first, so a visible picker that is reopened shows the updated courses.
     */
    @Override
    public void onProfileUpdated(Profile profile) {
        refreshCourses();
        if (pickerDialog != null && pickerDialog.isVisible()) {
            pickerDialog.dismiss();
            showCoursePicker();
        }
    }
}
