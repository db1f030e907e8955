/*
 * Memoises one hex colour string per resource id in a process-wide map. A miss calls
 * ColorExtractor.getColor on the cover and stores its result. If that throws, a random entry from
 * a fixed palette is stored instead, so every later lookup for that id returns the same colour
 * until it is cleared.
 */
package com.jaltaria.rcloud.utils;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.random.Random;
import unnamed.CountLabelFormatter;

public final class ColorCache {
    /**
     * Not synchronized and never evicted; entries stay until one of the clear methods removes
     * them.
     */
    private static final Map<String, String> colorCache = new LinkedHashMap<>();
    public static final ColorCache INSTANCE = new ColorCache();

    // 预定义的备用颜色
    private static final String[] FALLBACK_COLORS = {
            "#FF5733", "#C70039", "#900C3F", "#581845",
            "#FFC300", "#FF69B4", "#40E0D0", "#33FF57",
            "#33A1FF", "#9D00FF", "#00FFC7"
    };

    private ColorCache() {
    }

    /**
     * 从缓存或封面提取颜色
     * @param coverUrl 封面URL
     * @param resourceId 资源ID，用于生成缓存键
     * @return 颜色值
     */
    public static String getColorFromCover(String coverUrl, String resourceId) {
        String cached = colorCache.get(resourceId);
        // Fallback colours are cached as well, so a failed extraction is not retried until the
        // entry is cleared.
        if (cached != null) {
            Log.d("ColorCache", "使用缓存颜色: " + resourceId + " -> " + cached);
            return cached;
        }

        String hexColor;
        try {
            // Blocks on file or network I/O for an uncached id.
            hexColor = ColorExtractor.getColor(coverUrl);
            colorCache.put(resourceId, hexColor);
            Log.d("ColorCache", "提取并缓存颜色: " + resourceId + " -> " + hexColor);
            return hexColor;
        } catch (Exception e) {
            Log.e("ColorCache", "提取颜色失败: " + resourceId + ", " + e.getMessage());

            // 使用方法返回一个随机颜色
            hexColor = getRandomFallbackColor();
            colorCache.put(resourceId, hexColor);
            return hexColor;
        }
    }

    /**
     * 获取一个随机的预配置颜色
     */
    private static String getRandomFallbackColor() {
        String[] colors = FALLBACK_COLORS;
        Random source = Random.Default;

        int count = colors.length;
        // nextInt(11) yields an index from 0 to 10.
        return colors[source.nextInt(count)];
    }

    /**
     * 清除所有颜色缓存
     */
    public final void clearColorCache() {
        colorCache.clear();
        Log.d("ColorCache", "清除所有颜色缓存");
    }

    /**
     * 清除指定资源的颜色缓存
     */
    public final void clearColorCache(String resourceId) {
        // A null id throws NullPointerException here instead of being removed.
        resourceId.getClass(); colorCache.remove(resourceId);
        Log.d("ColorCache", "清除颜色缓存: " + resourceId);
    }

    /**
     * 检查资源是否有缓存的颜色
     */
    public final boolean hasColorCache(String resourceId) {
        resourceId.getClass(); return colorCache.containsKey(resourceId);
    }

    /**
     * 获取当前缓存大小
     */
    public final String getCacheStats() {
        return CountLabelFormatter.format(colorCache.size(), "颜色缓存大小: ");
    }
}
