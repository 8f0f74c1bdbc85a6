/*
 * Fetches the course catalog and single courses through the web service, and writes each
 * successful answer as JSON to a file so that initializeFromCache can restore both before any
 * request. update chains the calls: the catalog comes first, and the current course follows only
 * if the catalog request succeeded. A failed course request falls back to the kept file when it
 * holds the same course id. requestedId makes late answers harmless, so only the course asked for
 * most recently becomes current.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.web.CourseResult;
import com.zenradex.core.web.CoursesResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.List;

/**
 * The catalog of courses and the current course with its modules. What the server answers is
 * kept in files, so a later start works from them.
 */
public class CourseManager {

    public interface RequestListener {
        void onSuccess();
        void onFailure();
    }

    private static final String COURSES_FILE = "courses.json";
    private static final String COURSE_FILE = "course.json";

    /**
     * Layout of the course file. The id is stored beside the course so that a kept file for a
     * different course is never used.
     */
    private static class CachedCourse {
        int id;
        Course course;
    }

    private final StorageService storage;
    private final WebService webService;
    private List<CourseInfo> courses;
    private Course course;
    /**
     * Id of the course held in course; 0 means none.
     */
    private int courseId;
    // The course last asked for (loaded, or kept in the file): an answer for another one, come
    // late, does not replace it.
    private int requestedId;

    public CourseManager(StorageService storage, WebService webService) {
        this.storage = storage;
        this.webService = webService;
    }

    /** The first load from the server: the catalog, and the current course if there is one. */
    public void initialize(RequestListener listener) {
        update(listener);
    }

    /** Refreshes the catalog and the current course; listener may be null. */
    public void update(final RequestListener listener) {
        updateCourses(new RequestListener() {
            @Override
            public void onSuccess() {
                // courseId is 0 until some course has been made current, so in that case only the
                // catalog is fetched.
                if (courseId > 0)
                    requestCourse(courseId, listener);
                else if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onFailure() {
                if (listener != null) listener.onFailure();
            }
        });
    }

    /** Refreshes the catalog only; listener may be null. */
    public void updateCourses(final RequestListener listener) {
        webService.request(CoursesResult.class, "GetCourses", null, new Response.Listener<CoursesResult>() {
            @Override
            public void onResponse(CoursesResult response) {
                if (response.isSuccessful()) {
                    courses = response.getCourses();
                    // Written only on success, so a failed refresh leaves the last good file in
                    // place.
                    storage.writeText(COURSES_FILE, WebService.getGson().toJson(courses));
                    if (listener != null) listener.onSuccess();
                } else if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    /** Makes the course current; it comes from the server, or from the file when offline. */
    public void loadCourse(int id, RequestListener listener) {
        // Set before the shortcut, so a late answer for an earlier course cannot replace this one.
        requestedId = id;
        // When the course is already current, this answers at once without a request. Here the
        // listener is called without a null check.
        if (course != null && courseId == id) {
            listener.onSuccess();
            return;
        }
        requestCourse(id, listener);
    }

    private void requestCourse(final int id, final RequestListener listener) {
        webService.request(CourseResult.class, "GetCourse", ParamMap.create().add("courseId", id), new Response.Listener<CourseResult>() {
            @Override
            public void onResponse(CourseResult response) {
                CachedCourse cached = null;
                // A successful answer that carries no course is treated like a failure.
                if (response.isSuccessful() && response.getCourse() != null) {
                    cached = new CachedCourse();
                    cached.id = id;
                    cached.course = response.getCourse();
                    storage.writeText(COURSE_FILE, WebService.getGson().toJson(cached));
                } else {
                    CachedCourse file = readCourse();
                    if (file != null && file.id == id)
                        cached = file;
                }
                // Example: loadCourse(3) then loadCourse(5), with 3 answering last. requestedId is
                // 5, so course stays as the answer for 5 set it, while the listener for 3 still
                // hears onSuccess.
                if (cached != null && id == requestedId) {
                    courseId = id;
                    course = cached.course;
                }
                if (listener == null) return;
                if (cached != null) listener.onSuccess();
                else listener.onFailure();
            }
        });
    }

    /** True when the catalog was kept; the current course is taken too when kept. */
    public boolean initializeFromCache() {
        // Without the catalog nothing is restored, not even a kept course.
        if (!initializeCoursesFromCache())
            return false;
        CachedCourse cached = readCourse();
        if (cached != null) {
            courseId = cached.id;
            // requestedId follows, so a later answer for this same course can still refresh it.
            requestedId = cached.id;
            course = cached.course;
        }
        return true;
    }

    /** True when the catalog was kept. */
    public boolean initializeCoursesFromCache() {
        try {
            String json = storage.readText(COURSES_FILE);
            List<CourseInfo> list = json == null ? null
                    : WebService.getGson().<List<CourseInfo>>fromJson(json, new TypeToken<List<CourseInfo>>() {}.getType());
            // A file holding JSON null gives a null list and leaves courses as they were.
            if (list != null) courses = list;
            return list != null;
        } catch (JsonParseException e) {
            return false;
        }
    }

    private CachedCourse readCourse() {
        try {
            String json = storage.readText(COURSE_FILE);
            CachedCourse cached = json == null ? null : WebService.getGson().fromJson(json, CachedCourse.class);
            // A file without a course is treated as missing.
            return cached != null && cached.course != null ? cached : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Forgets the catalog and the current course, in memory and in the files. */
    public void reset() {
        courses = null;
        course = null;
        courseId = 0;
        // Deleting both files keeps a later initializeFromCache from restoring them.
        storage.deleteFile(COURSES_FILE);
        storage.deleteFile(COURSE_FILE);
    }

    /** Null until loaded. */
    public List<CourseInfo> getCourses() {
        return courses;
    }

    public CourseInfo getCourseById(int id) {
        // Linear search; returns null when the catalog is not loaded or has no such id.
        if (courses != null) {
            for (CourseInfo info : courses) {
                if (info.getId() == id)
                    return info;
            }
        }
        return null;
    }

    public Course getCourse() {
        return course;
    }

    public int getCourseId() {
        return courseId;
    }
}
