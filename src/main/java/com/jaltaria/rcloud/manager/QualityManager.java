/*
 * Stores and reads the chosen audio quality per source type in a private SharedPreferences file,
 * keeping cool, cloud and every other type under three separate keys. One shared instance is built
 * lazily from the application context through getInstance. Each type has a fixed list of codes
 * ordered lowest to highest, Chinese display names for those codes, and a default (192kmp3 for
 * cool, exhigh otherwise) that getQuality and resetToDefault share. setQuality stores any string
 * as given, and isQualityAvailable is the separate check against the list.
 */
package com.jaltaria.rcloud.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 音质管理器
 * 统一管理质量选择,切换等
 * 支持 cool 和 cloud 两类音质的分别管理
 */
public final class QualityManager {

    // 音质类型常量
    public static final String TYPE_COOL = "cool";
    public static final String TYPE_CLOUD = "cloud";

    // Cool 音质等级
    public static final String COOL_128K = "128kmp3";
    public static final String COOL_192K = "192kmp3";
    public static final String COOL_320K = "320kmp3";
    public static final String COOL_FLAC = "2000kflac";

    // Cloud 音质等级
    public static final String CLOUD_STANDARD = "standard";
    public static final String CLOUD_EXHIGH = "exhigh";
    public static final String CLOUD_LOSSLESS = "lossless";
    public static final String CLOUD_HIRES = "hires";
    public static final String CLOUD_SKY = "sky";
    public static final String CLOUD_JYEFFECT = "jyeffect";
    public static final String CLOUD_JYMASTER = "jymaster";

    /**
     * Volatile so that a thread which sees a non-null reference in the unlocked check also sees a
     * fully built manager.
     */
    private static volatile QualityManager INSTANCE;

    public static final Companion Companion = new Companion();

    public static QualityManager getInstance(Context context) { return Companion.getInstance(context); }

    private final Context context;
    private final SharedPreferences prefs;

    private QualityManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("quality_settings", Context.MODE_PRIVATE);
    }

    public static final class Companion {

        private Companion() {}

        public QualityManager getInstance(Context context) {
            if (INSTANCE == null) {
                synchronized (this) {
                    if (INSTANCE == null) {
                        // The second null test under the lock stops two threads that both passed
                        // the first test from each building a manager; later calls ignore the
                        // context they pass.
                        INSTANCE = new QualityManager(context.getApplicationContext());
                    }
                }
            }
            return INSTANCE;
        }
    }

    /**
     * 获取当前音质设置
     * @param type 音质类型 TYPE_COOL 或 TYPE_CLOUD
     * @return 当前音质等级字符串
     */
    public String getQuality(String type) {
        // A null or unrecognised type fails both equals checks and falls through to the
        // default_quality key.
        if (TYPE_COOL.equals(type)) {
            String quality = prefs.getString("cool_quality", COOL_192K);
            // getString gives the fallback when the key is absent, and the null check also covers
            // a stored null.
            return quality != null ? quality : COOL_192K;
        } else if (TYPE_CLOUD.equals(type)) {
            String quality = prefs.getString("cloud_quality", CLOUD_EXHIGH);
            return quality != null ? quality : CLOUD_EXHIGH;
        }
        // 其他类型使用默认设置
        String quality = prefs.getString("default_quality", CLOUD_EXHIGH);
        return quality != null ? quality : CLOUD_EXHIGH;
    }

    /**
     * 设置音质等级
     * @param type 音质类型 TYPE_COOL 或 TYPE_CLOUD
     * @param quality 音质等级字符串
     */
    public void setQuality(String type, String quality) {
        SharedPreferences.Editor editor = prefs.edit();
        if (TYPE_COOL.equals(type)) {
            editor.putString("cool_quality", quality);
        } else if (TYPE_CLOUD.equals(type)) {
            editor.putString("cloud_quality", quality);
        } else {
            // 其他类型作为默认设置存储
            editor.putString("default_quality", quality);
        }
        // apply updates the in-memory values at once, so an immediate getQuality sees the new
        // code, while the disk write runs in the background.
        editor.apply();
    }

    /**
     * 获取可用的音质列表
     * @param type 音质类型
     * @return 可用的音质等级列表
     */
    public List<String> getAvailableQualities(String type) {
        if (TYPE_COOL.equals(type)) {
            return Arrays.asList(COOL_128K, COOL_192K, COOL_320K, COOL_FLAC);
        } else if (TYPE_CLOUD.equals(type)) {
            return Arrays.asList(
                    CLOUD_STANDARD,
                    CLOUD_EXHIGH,
                    CLOUD_LOSSLESS,
                    CLOUD_HIRES,
                    CLOUD_SKY,
                    CLOUD_JYEFFECT,
                    CLOUD_JYMASTER);
        }
        // Unknown types get an empty immutable list, so isQualityAvailable is false for them.
        return Collections.emptyList();
    }

    /**
     * 获取最高音质
     * @param type 音质类型
     * @return 最高音质等级
     */
    public String getHighestQuality(String type) {
        if (TYPE_COOL.equals(type)) {
            return COOL_FLAC;
        } else if (TYPE_CLOUD.equals(type)) {
            return CLOUD_JYMASTER;
        }
        // Other types get exhigh here but standard as their lowest, though they list no codes.
        return CLOUD_EXHIGH;
    }

    /**
     * 获取最低音质
     * @param type 音质类型
     * @return 最低音质等级
     */
    public String getLowestQuality(String type) {
        if (TYPE_COOL.equals(type)) {
            return COOL_128K;
        } else if (TYPE_CLOUD.equals(type)) {
            return CLOUD_STANDARD;
        }
        return CLOUD_STANDARD;
    }

    /**
     * 检查音质是否可用
     * @param type 音质类型
     * @param quality 音质等级
     * @return 是否可用
     */
    public boolean isQualityAvailable(String type, String quality) {
        List<String> available = getAvailableQualities(type);
        // For example, cloud with hires is true, but cool with hires is false, since each list
        // holds only its own type's codes.
        return available.contains(quality);
    }

    /**
     * 获取音质显示名称
     * @param type 音质类型
     * @param quality 音质等级
     * @return 中文显示名称
     */
    public String getQualityName(String type, String quality) {
        if (TYPE_COOL.equals(type)) {
            // quality must not be null here, because a switch on a null string throws
            // NullPointerException. A code of the other type, such as exhigh under cool, gets the
            // unknown name.
            switch (quality) {
                case COOL_128K: return "标准音质";
                case COOL_192K: return "较高音质";
                case COOL_320K: return "极高音质";
                case COOL_FLAC: return "无损音质";
                default: return "未知音质";
            }
        } else if (TYPE_CLOUD.equals(type)) {
            switch (quality) {
                case CLOUD_STANDARD: return "标准音质";
                case CLOUD_EXHIGH: return "较高音质";
                case CLOUD_LOSSLESS: return "无损音质";
                case CLOUD_HIRES: return "Hires音质";
                case CLOUD_SKY: return "沉浸环绕声";
                case CLOUD_JYEFFECT: return "高清环绕声";
                case CLOUD_JYMASTER: return "超清母带";
                default: return "未知音质";
            }
        }
        return "未知音质";
    }

    /**
     * 重置为默认音质设置
     * @param type 音质类型
     */
    public void resetToDefault(String type) {
        // Every non-cool type, unknown ones included, resets to exhigh, the same value getQuality
        // reads when nothing is stored.
        setQuality(type, TYPE_COOL.equals(type) ? COOL_192K : CLOUD_EXHIGH);
    }

    /**
     * 清除所有设置
     */
    public void clearAllSettings() {
        // Clears all three keys, after which getQuality returns each type's built-in default.
        prefs.edit().clear().apply();
    }
}
