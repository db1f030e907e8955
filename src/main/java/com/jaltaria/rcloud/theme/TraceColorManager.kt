/*
 * Holds the app-wide map from colour names to ARGB ints and publishes it as a StateFlow that views
 * such as TraceCardView collect. init stores the application context, reads or repairs the saved
 * theme in private preferences and loads that theme's JSON asset. Every asset load or JSON update
 * replaces the whole map and then lays any saved custom colour over its colorPrimary entry. The
 * theme and colour setters persist their choice first, then rebuild or patch the map and ask
 * TraceStatusBarManager to refresh. init must run before custom colours can be applied, because
 * applyCustom reads preferences through the stored context.
 */
package com.jaltaria.rcloud.theme

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object TraceColorManager {

    private const val PREFS_NAME = "om_config"
    private const val KEY_THEME = "theme"
    private const val KEY_CUSTOM_PRIMARY = "custom_primary"
    private const val KEY_MATERIAL_YOU_ENABLED = "material_you_enabled"

    private const val ASSET_BASE_DIR = "JaltaRiaUI"

    /**
     * Newer custom colour key; applyCustom prefers it over KEY_CUSTOM_PRIMARY when both are
     * stored.
     */
    private const val KEY_USER_CUSTOM_COLOR = "user_custom_color"

    /**
     * Starts empty, so collectors fall back to their own defaults until a theme is loaded.
     */
    private val _colors = MutableStateFlow<Map<String, Int>>(emptyMap())

    val colors: StateFlow<Map<String, Int>> = _colors.asStateFlow()

    /**
     * Set only by init; applyCustom checks isInitialized, so before init custom colours are
     * skipped instead of throwing.
     */
    private lateinit var appContext: Context

    enum class OmTheme { LIGHT, DARK, DARKER }

    private fun themeAssetPath(theme: OmTheme): String = when (theme) {
        OmTheme.LIGHT -> "$ASSET_BASE_DIR/theme_light.json"
        OmTheme.DARK -> "$ASSET_BASE_DIR/theme_dark.json"
        OmTheme.DARKER -> "$ASSET_BASE_DIR/theme_darker.json"
    }

    /**
     * Case-insensitive, so a stored "Dark" maps to DARK; anything unrecognised returns null and
     * readOrInitTheme then resets it.
     */
    private fun toOmTheme(value: String): OmTheme? = when (value.lowercase()) {
        "light" -> OmTheme.LIGHT
        "dark" -> OmTheme.DARK
        "darker" -> OmTheme.DARKER
        else -> null
    }

    private fun toPrefValue(theme: OmTheme): String = when (theme) {
        OmTheme.LIGHT -> "light"
        OmTheme.DARK -> "dark"
        OmTheme.DARKER -> "darker"
    }

    /**
     * Reads the current snapshot without subscribing, so the caller does not see later theme
     * changes.
     */
    fun getColor(key: String, defaultColor: Int): Int {
        return _colors.value[key] ?: defaultColor
    }

    fun init(context: Context, default: OmTheme = OmTheme.LIGHT) {
        appContext = context.applicationContext
        val prefs = prefs(appContext)

        // A missing or invalid stored theme is replaced by the default here, so later reads agree
        // with what gets loaded.
        val current = readOrInitTheme(prefs, default)

        loadThemeFromAssets(appContext, current)
    }

    fun switchTheme(context: Context, theme: OmTheme) {
        val ctx = context.applicationContext
        // commit() writes synchronously and its result is only logged; the new theme is loaded for
        // this session either way.
        val committed = prefs(ctx).edit().putString(KEY_THEME, toPrefValue(theme)).commit()
        Log.d("TraceColorManager", "switchTheme -> ${toPrefValue(theme)}, commit=$committed")
        // Loading replaces the map, and updateFromJson then re-applies any saved custom colour.
        loadThemeFromAssets(ctx, theme)
        TraceStatusBarManager.refreshStatusBar()
    }

    fun getConfiguredTheme(context: Context, defaultIfMissing: OmTheme = OmTheme.LIGHT): OmTheme {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        val value = readOrInitTheme(prefs, defaultIfMissing)
        Log.d("TraceColorManager", "getConfiguredTheme -> ${toPrefValue(value)}")
        return value
    }

    fun setCustomPrimaryColor(context: Context, hex: String?) {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        if (hex.isNullOrBlank()) {
            prefs.edit().remove(KEY_CUSTOM_PRIMARY).apply()
            val themeToLoad = getConfiguredTheme(ctx)
            // Reloading the theme asset rebuilds the map without the removed colour, while
            // applyCustom inside that reload still applies a user custom colour if one is stored.
            loadThemeFromAssets(ctx, themeToLoad)
        } else {
            prefs.edit().putString(KEY_CUSTOM_PRIMARY, hex).apply()
            // applyCustom reads the hex back from preferences; apply() updates the in-memory copy
            // at once, so the new value is already visible there.
            applyCustom()
        }
        TraceStatusBarManager.refreshStatusBar()
    }

    fun getCustomPrimaryColor(context: Context): String? {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        return prefs.getString(KEY_CUSTOM_PRIMARY, null)
    }

    fun isMaterialYouEnabled(context: Context): Boolean {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        return prefs.getBoolean(KEY_MATERIAL_YOU_ENABLED, false)
    }

    fun setMaterialYouEnabled(context: Context, enabled: Boolean) {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        // Only stored here; nothing in this object reads the flag when building the map.
        prefs.edit().putBoolean(KEY_MATERIAL_YOU_ENABLED, enabled).apply()
    }

    fun setUserCustomColor(context: Context, hex: String?) {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)

        if (hex.isNullOrBlank()) {
            prefs.edit().remove(KEY_USER_CUSTOM_COLOR).apply()
            // As in setCustomPrimaryColor: the reload drops the removed colour from the map.
            loadThemeFromAssets(ctx, getConfiguredTheme(ctx))
        } else {
            prefs.edit().putString(KEY_USER_CUSTOM_COLOR, hex).apply()
        }

        // Patches colorPrimary from whichever custom colour is still stored, the user colour
        // first, then the legacy one.
        applyCustom()
        TraceStatusBarManager.refreshStatusBar()
    }

    fun getUserCustomColor(context: Context): String? {
        val ctx = context.applicationContext
        val prefs = prefs(ctx)
        return prefs.getString(KEY_USER_CUSTOM_COLOR, null)
    }

    fun updateFromJson(json: String) {
        // Replaces the map wholesale rather than merging, so keys missing from the new JSON
        // disappear.
        _colors.value = parseJsonToColorMap(json)
        applyCustom()
    }

    fun loadFromAssets(context: Context, assetFileName: String) {
        val text = try {
            context.assets.open(assetFileName).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            // A missing or unreadable asset leaves the current map and custom overlay untouched.
            return
        }
        updateFromJson(text)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readOrInitTheme(
        prefs: android.content.SharedPreferences,
        default: OmTheme
    ): OmTheme {
        val value = prefs.getString(KEY_THEME, null)
        if (value.isNullOrBlank()) {
            // Writes the default back so the preference is repaired; for example a stored "sepia"
            // becomes "light" when LIGHT is the default.
            prefs.edit().putString(KEY_THEME, toPrefValue(default)).apply()
            return default
        }
        val parsed = toOmTheme(value)
        if (parsed == null) {
            prefs.edit().putString(KEY_THEME, toPrefValue(default)).apply()
            return default
        }
        return parsed
    }

    private fun loadThemeFromAssets(context: Context, theme: OmTheme) {
        val path = themeAssetPath(theme)
        loadFromAssets(context, path)
    }

    private fun parseJsonToColorMap(json: String): Map<String, Int> {
        return try {
            val obj = JSONObject(json)
            // LinkedHashMap keeps the JSON key order.
            val map = LinkedHashMap<String, Int>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val hex = obj.optString(k, null) ?: continue
                // Entries that Color.parseColor rejects are skipped one at a time, while JSON that
                // does not parse at all yields an empty map.
                try {
                    map[k] = Color.parseColor(hex)
                } catch (_: IllegalArgumentException) {
                }
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun applyCustom() {
        if (!::appContext.isInitialized) return
        val prefs = prefs(appContext)
        val userHex = prefs.getString(KEY_USER_CUSTOM_COLOR, null)
        val legacyHex = prefs.getString(KEY_CUSTOM_PRIMARY, null)
        // The user colour wins over the legacy one: with "#FF0000" as the user colour and
        // "#00FF00" as the legacy one, colorPrimary becomes red.
        val hex = userHex ?: legacyHex
        if (hex.isNullOrBlank()) return

        // An unparseable saved hex leaves the map as the theme defined it.
        try {
            val color = Color.parseColor(hex)
            // A copy is edited and assigned so the StateFlow emits a new map instead of mutating
            // the one collectors already hold.
            val updated = LinkedHashMap(_colors.value)
            updated["colorPrimary"] = color
            _colors.value = updated
        } catch (_: IllegalArgumentException) {
        }
    }
}
