/*
 * Reads and writes user settings as keys in the StorageService preferences, with each getter
 * supplying its own default when its key is absent. getLanguage also feeds shouldResetCourse,
 * which compares it with the language recorded for the cached course.
 */
package com.zenradex.core;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

/**
 * User settings, kept in the StorageService preferences.
 */
public class SettingsManager {

    private static final String KEY_API_URL = "api_url";
    private static final String KEY_LANGUAGE = "settings_language";
    private static final String KEY_COURSE_LANGUAGE = "settings_course_language";
    private static final String KEY_SOUND_ENABLED = "settings_sound_enabled";
    private static final String KEY_LOCATION_ENABLED = "settings_location_enabled";
    private static final String KEY_LOGIN_SKIP = "settings_login_skip";
    private static final String KEY_EDITOR_THEME = "settings_code_editor_theme";
    private static final String KEY_EDITOR_TEXT_SCALE = "settings_code_editor_text_scale";

    private final StorageService storage;
    /**
     * When false, getLanguage ignores both the stored choice and the device language.
     */
    private final boolean isLocalizationEnabled;

    public SettingsManager(Context context, StorageService storage, boolean isLocalizationEnabled) {
        this.storage = storage;
        this.isLocalizationEnabled = isLocalizationEnabled;
    }

    /** Base URL of the web service; empty when no server is configured. */
    public String getApiUrl() {
        return storage.getString(KEY_API_URL, "");
    }

    public void setApiUrl(String url) {
        storage.setString(KEY_API_URL, url);
    }

    /**
     * The chosen language, else the device language. Without localization the app stays in its
     * base language, English.
     */
    public String getLanguage() {
        if (!isLocalizationEnabled)
            return "en";
        // The device locale's language code, such as "en", is the default only while no language
        // is stored.
        return storage.getString(KEY_LANGUAGE, Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    public void setLanguage(String language) {
        storage.setString(KEY_LANGUAGE, language);
    }

    /** Whether SoundService plays the app's sound effects. */
    public boolean isSoundEnabled() {
        return storage.getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setSoundEnabled(boolean enabled) {
        storage.setBoolean(KEY_SOUND_ENABLED, enabled);
    }

    /**
     * Course content comes in the app language, so a cached course must be dropped when the
     * language changed since it was stored. Remembers the current language.
     */
    public boolean shouldResetCourse() {
        String language = getLanguage();
        // Null on the first run, before any language was recorded.
        String courseLanguage = storage.getString(KEY_COURSE_LANGUAGE, null);
        if (language.equals(courseLanguage))
            return false;
        storage.setString(KEY_COURSE_LANGUAGE, language);
        // On the first run null is stored, so the language is recorded and false is returned.
        // After a switch from "en" to "de", "de" is recorded and true is returned once; the next
        // call finds them equal and returns false.
        return courseLanguage != null;
    }

    public boolean isLocationEnabled() {
        // Defaults to enabled, so an unset key reads true; isLocationSet tells the two cases
        // apart.
        return storage.getBoolean(KEY_LOCATION_ENABLED, true);
    }

    /** True once the location setting was given a value, by the user or by the app. */
    public boolean isLocationSet() {
        return storage.getPreferences().contains(KEY_LOCATION_ENABLED);
    }

    public void setIsLocationEnabled(boolean enabled) {
        storage.setBoolean(KEY_LOCATION_ENABLED, enabled);
    }

    public boolean isLoginSkipPreferred() {
        return storage.getBoolean(KEY_LOGIN_SKIP, false);
    }

    public void setLoginSkipPreferred(boolean preferred) {
        storage.setBoolean(KEY_LOGIN_SKIP, preferred);
    }

    /**
     * 2: web code, edited as separate HTML, CSS and JS pages; 0: a single editor.
     */
    public int getCodeEditorMode(String language) {
        if (language == null)
            return 0;
        // Locale.US gives lower-casing that does not depend on the device locale, so "HTML"
        // becomes "html" and returns 2 on any device, while "java" returns 0.
        switch (language.toLowerCase(Locale.US)) {
            case "web":
            case "html":
            case "css":
            case "js":
                return 2;
            default:
                return 0;
        }
    }

    /** 1: light, 2: dark. */
    public int getCodeEditorTheme() {
        return storage.getInt(KEY_EDITOR_THEME, 1);
    }

    public void setCodeEditorTheme(int theme) {
        storage.setInt(KEY_EDITOR_THEME, theme);
    }

    /** The editor text scale (1 = 100%), or -1 when never set. */
    public float getPlaygroundEditTextSizePercent() {
        // Floats go through the preferences directly, because StorageService has no float
        // accessors.
        return storage.getPreferences().getFloat(KEY_EDITOR_TEXT_SCALE, -1f);
    }

    public void setPlaygroundEditorTextSizePercent(float scale) {
        storage.getPreferences().edit().putFloat(KEY_EDITOR_TEXT_SCALE, scale).apply();
    }
}
