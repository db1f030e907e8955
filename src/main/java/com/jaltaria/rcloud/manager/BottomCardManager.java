/*
 * Stores the bottom card's visibility flags for four sections, plus its blur settings, in a
 * private SharedPreferences file reached through one process-wide instance. initialize must run
 * first, because every getter, setter and reset calls checkInitialized and throws
 * IllegalStateException otherwise. Repeat initialize calls are ignored. On the first call, each
 * key missing from the file is written with its default, so stored values and getter fallbacks
 * agree. Every write goes through apply, which updates the in-memory values at once and saves to
 * disk asynchronously.
 */
package com.jaltaria.rcloud.manager;

import android.content.Context;
import android.content.SharedPreferences;

public final class BottomCardManager {

    /**
     * The preferences handle and the initialized flag are static, so this instance only gives
     * callers a place to call the methods from.
     */
    public static final BottomCardManager INSTANCE = new BottomCardManager();
    private static final String PREFS_NAME = "bottom_card_settings";
    private static final String KEY_SHOW_HOME = "show_home";
    private static final String KEY_SHOW_PLAY = "show_play";
    private static final String KEY_SHOW_SEARCH = "show_search";
    private static final String KEY_SHOW_PROFILE = "show_profile";
    private static final String KEY_ENABLE_BLUR = "enable_blur";
    private static final String KEY_BLUR_RADIUS = "blur_radius";
    private static final String KEY_BLUR_DOWNSCALE_FACTOR = "blur_downscale_factor";

    private static final boolean DEFAULT_SHOW_HOME = true;
    private static final boolean DEFAULT_SHOW_PLAY = true;
    private static final boolean DEFAULT_SHOW_SEARCH = true;
    private static final boolean DEFAULT_SHOW_PROFILE = true;
    private static final boolean DEFAULT_ENABLE_BLUR = false;
    /**
     * Default blur radius is 8 and downscale factor is 5. No range is enforced on these values or
     * on values passed to the setters.
     */
    private static final float DEFAULT_BLUR_RADIUS = 8f;
    private static final float DEFAULT_BLUR_DOWNSCALE_FACTOR = 5f;

    /**
     * Null until the first initialize call; it is never reassigned afterwards, since later calls
     * return early.
     */
    private static SharedPreferences sharedPreferences;

    private static boolean isInitialized = false;

    private BottomCardManager() {
    }

    /**
     * Only the first context passed has any effect; later calls, even with a different context,
     * return at once.
     */
    public final void initialize(Context context) {
        if (isInitialized) {
            return;
        }
        // MODE_PRIVATE limits the file to this app's own user ID.
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ensureAllConfigurationsHaveDefaults();
        isInitialized = true;
    }

    private final void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("BottomCardManager not initialized. Call initialize() first.");
        }
    }

    /**
     * Writes only the keys that are absent, so values a user already chose survive restarts. All
     * the puts share one editor and one apply.
     */
    private final void ensureAllConfigurationsHaveDefaults() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (!sharedPreferences.contains(KEY_SHOW_HOME)) {
            editor.putBoolean(KEY_SHOW_HOME, DEFAULT_SHOW_HOME);
        }
        if (!sharedPreferences.contains(KEY_SHOW_PLAY)) {
            editor.putBoolean(KEY_SHOW_PLAY, DEFAULT_SHOW_PLAY);
        }
        if (!sharedPreferences.contains(KEY_SHOW_SEARCH)) {
            editor.putBoolean(KEY_SHOW_SEARCH, DEFAULT_SHOW_SEARCH);
        }
        if (!sharedPreferences.contains(KEY_SHOW_PROFILE)) {
            editor.putBoolean(KEY_SHOW_PROFILE, DEFAULT_SHOW_PROFILE);
        }
        if (!sharedPreferences.contains(KEY_ENABLE_BLUR)) {
            editor.putBoolean(KEY_ENABLE_BLUR, DEFAULT_ENABLE_BLUR);
        }
        if (!sharedPreferences.contains(KEY_BLUR_RADIUS)) {
            editor.putFloat(KEY_BLUR_RADIUS, DEFAULT_BLUR_RADIUS);
        }
        if (!sharedPreferences.contains(KEY_BLUR_DOWNSCALE_FACTOR)) {
            editor.putFloat(KEY_BLUR_DOWNSCALE_FACTOR, DEFAULT_BLUR_DOWNSCALE_FACTOR);
        }

        editor.apply();
    }

    public final boolean isShowHome() {
        checkInitialized();

        // The fallback default only matters if the key is removed after initialize, since
        // initialize seeds every key.
        return sharedPreferences.getBoolean(KEY_SHOW_HOME, DEFAULT_SHOW_HOME);
    }

    public final boolean isShowPlay() {
        checkInitialized();

        return sharedPreferences.getBoolean(KEY_SHOW_PLAY, DEFAULT_SHOW_PLAY);
    }

    public final boolean isShowSearch() {
        checkInitialized();

        return sharedPreferences.getBoolean(KEY_SHOW_SEARCH, DEFAULT_SHOW_SEARCH);
    }

    public final boolean isShowProfile() {
        checkInitialized();

        return sharedPreferences.getBoolean(KEY_SHOW_PROFILE, DEFAULT_SHOW_PROFILE);
    }

    public final boolean isEnableBlur() {
        checkInitialized();

        return sharedPreferences.getBoolean(KEY_ENABLE_BLUR, DEFAULT_ENABLE_BLUR);
    }

    public final float getBlurRadius() {
        checkInitialized();

        return sharedPreferences.getFloat(KEY_BLUR_RADIUS, DEFAULT_BLUR_RADIUS);
    }

    public final float getBlurDownscaleFactor() {
        checkInitialized();

        return sharedPreferences.getFloat(KEY_BLUR_DOWNSCALE_FACTOR, DEFAULT_BLUR_DOWNSCALE_FACTOR);
    }

    public final void setShowHome(boolean showHome) {
        checkInitialized();

        sharedPreferences.edit().putBoolean(KEY_SHOW_HOME, showHome).apply();
    }

    public final void setShowPlay(boolean showPlay) {
        checkInitialized();

        sharedPreferences.edit().putBoolean(KEY_SHOW_PLAY, showPlay).apply();
    }

    public final void setShowSearch(boolean showSearch) {
        checkInitialized();

        sharedPreferences.edit().putBoolean(KEY_SHOW_SEARCH, showSearch).apply();
    }

    public final void setShowProfile(boolean showProfile) {
        checkInitialized();

        sharedPreferences.edit().putBoolean(KEY_SHOW_PROFILE, showProfile).apply();
    }

    public final void setEnableBlur(boolean enableBlur) {
        checkInitialized();

        sharedPreferences.edit().putBoolean(KEY_ENABLE_BLUR, enableBlur).apply();
    }

    public final void setBlurRadius(float blurRadius) {
        checkInitialized();

        // Any float is stored as given, zero or negative included, and getBlurRadius returns it
        // unchanged.
        sharedPreferences.edit().putFloat(KEY_BLUR_RADIUS, blurRadius).apply();
    }

    public final void setBlurDownscaleFactor(float blurDownscaleFactor) {
        checkInitialized();

        sharedPreferences.edit().putFloat(KEY_BLUR_DOWNSCALE_FACTOR, blurDownscaleFactor).apply();
    }

    public final void resetToDefaults() {
        checkInitialized();

        // Writes all seven keys in a single edit committed by one apply, overwriting user values
        // rather than only filling gaps.
        sharedPreferences.edit()
                .putBoolean(KEY_SHOW_HOME, DEFAULT_SHOW_HOME)
                .putBoolean(KEY_SHOW_PLAY, DEFAULT_SHOW_PLAY)
                .putBoolean(KEY_SHOW_SEARCH, DEFAULT_SHOW_SEARCH)
                .putBoolean(KEY_SHOW_PROFILE, DEFAULT_SHOW_PROFILE)
                .putBoolean(KEY_ENABLE_BLUR, DEFAULT_ENABLE_BLUR)
                .putFloat(KEY_BLUR_RADIUS, DEFAULT_BLUR_RADIUS)
                .putFloat(KEY_BLUR_DOWNSCALE_FACTOR, DEFAULT_BLUR_DOWNSCALE_FACTOR)
                .apply();
    }
}
