package com.zenradex.core;

import com.zenradex.app.AchievementManager;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's learning progress in the selected course, cached in storage.
 */
public class ProgressManager {

    public interface ProgressListener {
        void onSignificantProgress();

        /** fromXp and toXp are the total XP before and after the gain; levelXp is fromLevel's threshold. */
        void onLevelUp(int fromLevel, int levelXp, int fromXp, int toXp);

        void onPushCompleted(PushResult result);

        void onModuleCompleted(Module module);
    }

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
        boolean hasChanges;
    }

    private final WebService webService;
    private final StorageService storage;
    private final CourseManager courseManager;
    private final UserManager userManager;
    private final AchievementManager achievementManager;
    private final List<Listener> listeners = new ArrayList<>();
    private ProgressListener progressListener;
    private State state = new State();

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
            state = WebService.getGson().fromJson(json, State.class);
        }
    }

    private void save() {
        storage.writeText(CACHE_FILE, WebService.getGson().toJson(state));
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean hasChanges() {
        return state.hasChanges;
    }

    public int getCourseId() {
        return state.courseId;
    }

    /** XP thresholds of the levels, null until known. */
    public int[] getLevelArray() {
        return state.levels;
    }

    /** The selected course's progress in percent, as the user's profile holds it. */
    public int getPercent() {
        if (userManager.getProfile() == null) return 0;
        UserCourse course = userManager.getProfile().getSkill(state.courseId);
        return course == null ? 0 : Math.round(course.getProgress() * 100);
    }

    /** Makes courseId the course whose progress is tracked. */
    public void loadCourse(int courseId) {
        state.courseId = courseId;
        save();
        notifyGlobalChange();
    }

    /** Drops the user's progress, keeping the selected course and the level thresholds. */
    public void reset() {
        State fresh = new State();
        fresh.courseId = state.courseId;
        fresh.levels = state.levels;
        state = fresh;
        save();
        notifyGlobalChange();
    }

    public void sync() {
        throw new UnsupportedOperationException("J8: progress sync");
    }

    private void notifyGlobalChange() {
        for (Listener l : new ArrayList<>(listeners)) {
            l.onGlobalChange();
        }
    }
}
