/*
 * Tracks which lessons of the tracked course are done, along with the unpushed changes, XP, level
 * and level thresholds, in one State object that is written to a JSON cache file after each
 * change. completeLesson records a lesson in both the done list and the change list, notifies
 * listeners, then pushes. sync pushes the pending changes and then fetches the server's lessons,
 * XP, level and thresholds, adding the unpushed changes back on top. Only one push runs at a time,
 * guarded by isPushing, and each successful push starts another while changes remain. Percent
 * notices go out only while the tracked course is the one the course manager has loaded.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.app.AchievementManager;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProgressResult;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's learning progress in the selected course, cached in storage: the lessons done, and
 * the XP and level that the server computes from them. A completed lesson stays in the cache as a
 * change until a push of it lands; sync pushes the changes, then takes the server's progress.
 */
public class ProgressManager {

    /**
     * Receives the moments a screen may react to; only one is held, set by setProgressListener,
     * and it may be null.
     */
    public interface ProgressListener {
        void onSignificantProgress();

        /** fromXp and toXp are the total XP before and after the gain; levelXp is fromLevel's threshold. */
        void onLevelUp(int fromLevel, int levelXp, int fromXp, int toXp);

        void onPushCompleted(PushResult result);

        void onModuleCompleted(Module module);
    }

    /**
     * Any number can be registered; each notify loop iterates over a copy of the list, so a
     * listener may add or remove itself during a callback.
     */
    public interface Listener {
        /** value is a percentage; skillId may be null. */
        void onProgressChange(Integer skillId, int value);

        void onModuleChange(int moduleId);

        void onLessonChange(int lessonId);

        void onGlobalChange();
    }

    private static final String CACHE_FILE = "progress.json";

    /** What is cached. Everything except courseId and levels is the user's own progress. */
    private static class State {
        int courseId;
        int[] levels;
        // Lessons done in the course.
        List<Integer> lessons = new ArrayList<>();
        // Lessons done and not pushed yet, of any course.
        List<Integer> changes = new ArrayList<>();
        int xp;
        int level;
    }

    private final WebService webService;
    private final StorageService storage;
    private final CourseManager courseManager;
    private final UserManager userManager;
    private final AchievementManager achievementManager;
    private final List<Listener> listeners = new ArrayList<>();
    private ProgressListener progressListener;
    /**
     * Replaced whole by initializeFromCache and changed in place elsewhere; every change is
     * followed by save() so the file mirrors it.
     */
    private State state = new State();
    /**
     * True while a PushProgress request is out and cleared only in its response handler; while it
     * is set, another push starts nothing and leaves its changes for the running push's follow-up.
     */
    private boolean isPushing;

    public ProgressManager(WebService webService, StorageService storage, CourseManager courseManager,
                           UserManager userManager, AchievementManager achievementManager) {
        this.webService = webService;
        this.storage = storage;
        this.courseManager = courseManager;
        this.userManager = userManager;
        this.achievementManager = achievementManager;
    }

    /** Loads the cached progress; nothing cached leaves the state empty. */
    public void initializeFromCache() {
        String json = storage.readText(CACHE_FILE);
        if (json != null) {
            // Replaces the whole state, so progress recorded before this call is lost.
            state = WebService.getGson().fromJson(json, State.class);
        }
    }

    private void save() {
        // Writes the whole state each time, including the change list, so unpushed lessons survive
        // a restart and go out with a later push.
        storage.writeText(CACHE_FILE, WebService.getGson().toJson(state));
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean hasChanges() {
        return !state.changes.isEmpty();
    }

    public int getCourseId() {
        return state.courseId;
    }

    /** XP thresholds of the levels (levels[l - 1] is where level l starts), null until known. */
    public int[] getLevelArray() {
        return state.levels;
    }

    /** The selected course's progress in percent, as the user's profile holds it. */
    public int getPercent() {
        if (userManager.getProfile() == null) return 0;
        UserCourse course = userManager.getProfile().getSkill(state.courseId);
        // getProgress is a fraction: 0.456 becomes 45.6, which rounds to 46.
        return course == null ? 0 : Math.round(course.getProgress() * 100);
    }

    public boolean isLessonCompleted(int lessonId) {
        return state.lessons.contains(lessonId);
    }

    /** The module's lessons done, in percent. */
    public int getModuleProgress(Module module) {
        int done = 0;
        for (Lesson lesson : module.getLessons()) {
            if (isLessonCompleted(lesson.getId())) done++;
        }
        // Integer division floors, so 2 of 3 lessons gives 66 and only every lesson done gives
        // 100; a module with no lessons reports 0.
        return module.getLessons().isEmpty() ? 0 : done * 100 / module.getLessons().size();
    }

    /** The course's first module is open; each other one once the module before it is done. */
    public boolean isModuleUnlocked(Module module) {
        List<Module> modules = courseManager.getCourse().getModules();
        int index = modules.indexOf(module);
        // indexOf gives -1 for a module not in the loaded course and 0 for the first, and both
        // count as unlocked. The module at index 2 opens once index 1 reports 100, and a previous
        // module with no lessons reports 0, which keeps the next one locked.
        return index <= 0 || getModuleProgress(modules.get(index - 1)) == 100;
    }

    /** Makes courseId the course whose progress is tracked, and syncs it. */
    public void loadCourse(int courseId) {
        // Switching courses drops the done list but keeps the changes, which can belong to any
        // course and are still pushed; the new course's lessons arrive with the fetch that sync
        // ends in.
        if (courseId != state.courseId) {
            state.courseId = courseId;
            state.lessons = new ArrayList<>();
            save();
            notifyGlobalChange();
        }
        // Runs even for the course already tracked, so calling this again refreshes from the
        // server.
        sync();
    }

    /**
     * Drops the lessons of the selected course, pushed or not, as the server's reset does; XP,
     * level and the other courses' changes stay.
     */
    public void reset() {
        // Null when the tracked course is not the loaded one; then no changes are dropped and only
        // the done list is cleared.
        List<Lesson> loaded = getLoadedLessons();
        // Integer.valueOf below makes remove take an object; a plain int would remove by index.
        if (loaded != null)
            for (Lesson lesson : loaded)
                state.changes.remove(Integer.valueOf(lesson.getId()));
        state.lessons = new ArrayList<>();
        save();
        notifyProgressChange();
        notifyGlobalChange();
    }

    /**
     * Marks a lesson of the module done, once, and pushes it. The module's last lesson completes
     * the module; any other is significant progress.
     */
    public void completeLesson(Module module, Lesson lesson) {
        // A repeat completion returns here, so it is neither notified nor queued again.
        if (isLessonCompleted(lesson.getId()))
            return;
        state.lessons.add(lesson.getId());
        // The change list is what push sends, and the lesson stays in it until a push containing
        // it succeeds.
        state.changes.add(lesson.getId());
        save();
        for (Listener l : new ArrayList<>(listeners)) {
            l.onLessonChange(lesson.getId());
            l.onModuleChange(module.getId());
        }
        notifyProgressChange();
        if (progressListener != null) {
            // Measured after the add above, so finishing the last of a module's 4 lessons gives 4
            // of 4 = 100 and reports the module instead of plain progress.
            if (getModuleProgress(module) == 100)
                progressListener.onModuleCompleted(module);
            else
                progressListener.onSignificantProgress();
        }
        // false means no fetch follows, as the local state already has the lesson; if a push is
        // running, the running push's follow-up sends this lesson.
        push(false);
    }

    /** Pushes the changes, then takes the course's progress, XP and level from the server. */
    public void sync() {
        // thenFetch makes a fetch run after the pushes finish, even when there was nothing to
        // push.
        push(true);
    }

    private void push(final boolean thenFetch) {
        // With nothing to push, or with a push already out, a thenFetch caller fetches at once, so
        // the fetch may answer before the running push lands.
        if (state.changes.isEmpty() || isPushing) {
            if (thenFetch) fetch();
            return;
        }
        isPushing = true;
        // A copy, so lessons completed while the request runs survive removeAll: pushing [5] while
        // 7 is completed leaves changes [7] after success, and the chained push below sends it.
        final List<Integer> lessons = new ArrayList<>(state.changes);
        webService.request(PushResult.class, "PushProgress", ParamMap.create().add("lessons", lessons), new Response.Listener<PushResult>() {
            @Override
            public void onResponse(PushResult result) {
                // Cleared first, so the chained push below can start.
                isPushing = false;
                if (result.isSuccessful()) {
                    state.changes.removeAll(lessons);
                    // The old level and XP are kept to detect and describe a level-up once the
                    // pushed values replace them.
                    int fromLevel = state.level;
                    int fromXp = state.xp;
                    state.xp = result.getXp();
                    state.level = result.getLevel();
                    save();
                    // Level 0 is a level not known yet, e.g. before the first sync.
                    if (progressListener != null && fromLevel > 0 && state.level > fromLevel && state.levels != null)
                        progressListener.onLevelUp(fromLevel, state.levels[fromLevel - 1], fromXp, state.xp);
                    achievementManager.show(result.getAchievements());
                }
                // Called whether or not the push succeeded; on failure the changes stay queued for
                // the next push or sync.
                if (progressListener != null)
                    progressListener.onPushCompleted(result);
                // Lessons done while this push ran go in the next one.
                if (result.isSuccessful() && hasChanges())
                    push(thenFetch);
                else if (thenFetch)
                    fetch();
            }
        });
    }

    private void fetch() {
        // Captured so that an answer arriving after a course switch is dropped below; course id 0
        // means no course was chosen, so nothing is fetched.
        final int courseId = state.courseId;
        if (courseId == 0)
            return;
        webService.request(ProgressResult.class, "GetProgress", ParamMap.create().add("courseId", courseId), new Response.Listener<ProgressResult>() {
            @Override
            public void onResponse(ProgressResult result) {
                if (!result.isSuccessful() || courseId != state.courseId)
                    return;
                // What the server has, with the changes it does not have yet.
                state.lessons = new ArrayList<>(result.getLessons());
                state.lessons.addAll(state.changes);
                state.xp = result.getXp();
                state.level = result.getLevel();
                // Thresholds are set only here or from the cache, so level-up notices wait until a
                // fetch has succeeded once.
                state.levels = result.getLevels();
                save();
                notifyProgressChange();
                notifyGlobalChange();
            }
        });
    }

    /** The course's lessons done, in percent, to the listeners; only while the course is the loaded one. */
    private void notifyProgressChange() {
        List<Lesson> lessons = getLoadedLessons();
        if (lessons == null)
            return;
        int done = 0;
        for (Lesson lesson : lessons) {
            if (isLessonCompleted(lesson.getId())) done++;
        }
        for (Listener l : new ArrayList<>(listeners)) {
            // The percent is floored: 7 of 20 lessons gives 35, and a course with no lessons gives
            // 0.
            l.onProgressChange(state.courseId, lessons.isEmpty() ? 0 : done * 100 / lessons.size());
        }
    }

    /** The lessons of the tracked course while it is the loaded one; null otherwise. */
    private List<Lesson> getLoadedLessons() {
        Course course = courseManager.getCourse();
        // The course manager may hold no course, or a different course than the one whose progress
        // is tracked.
        if (course == null || courseManager.getCourseId() != state.courseId)
            return null;
        List<Lesson> lessons = new ArrayList<>();
        // Flattened in module order into a fresh list on each call.
        for (Module module : course.getModules())
            lessons.addAll(module.getLessons());
        return lessons;
    }

    private void notifyGlobalChange() {
        for (Listener l : new ArrayList<>(listeners)) {
            l.onGlobalChange();
        }
    }
}
