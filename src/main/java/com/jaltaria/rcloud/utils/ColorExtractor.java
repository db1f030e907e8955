/*
 * Turns an image path or an http(s) URL into a hex colour string. The source is decoded to a
 * Bitmap, and Palette picks its vibrant swatch. That swatch goes through an HSV adjustment and is
 * formatted as #RRGGBB. An undecodable image or a missing swatch yields a random preset colour,
 * while I/O failures propagate to the caller.
 */
package com.jaltaria.rcloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ColorExtractor {

    // 预定义的备用颜色
    private static final String[] FALLBACK_COLORS = {
            "#FF5733", "#C70039", "#900C3F", "#581845",
            "#FFC300", "#FF69B4", "#40E0D0", "#33FF57",
            "#33A1FF", "#9D00FF", "#00FFC7"
    };

    // 从本地图片获取Bitmap
    private static Bitmap getBitmapFromFile(String filePath) throws IOException {
        File photoFile = new File(filePath);
        try (FileInputStream inputStream = new FileInputStream(photoFile)) {
            // decodeStream returns null for data it cannot decode, and getColor handles that case.
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    // 从URL获取Bitmap
    private static Bitmap getBitmapFromURL(String url) throws IOException {
        URL photoUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) photoUrl.openConnection();
        try {
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } finally {
            // Disconnect runs even when decoding throws.
            connection.disconnect();
        }
    }

    // 获取Vibrant颜色HEX值
    public static String getColor(String imageSource) throws IOException {
        Bitmap bitmap = imageSource.startsWith("http://") || imageSource.startsWith("https://")
                ? getBitmapFromURL(imageSource)
                : getBitmapFromFile(imageSource);

        if (bitmap == null) {
            return getRandomFallbackColor(); // 返回随机的预设颜色
        }

        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch(); // 获取Vibrant色系

        if (vibrantSwatch != null) {
            int vibrantColor = vibrantSwatch.getRgb();
            // With both factors at 1.0 the HSV round trip leaves the colour as it is, apart from
            // rounding.
            vibrantColor = increaseSaturationAndValue(vibrantColor, 1.0f, 1.0f);
            // Masking drops the alpha byte, so 0xFF3366CC becomes #3366CC.
            return String.format("#%06X", (0xFFFFFF & vibrantColor));
        }

        // 如果没有找到Vibrant色系，返回随机颜色
        return getRandomFallbackColor();
    }

    // 增加饱和度和亮度
    private static int increaseSaturationAndValue(int color, float saturationFactor, float valueFactor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Capped at 1.0; for example, saturation 0.8 with a factor of 1.5 gives 1.0 rather than
        // 1.2.
        hsv[1] = Math.min(hsv[1] * saturationFactor, 1.0f); // 饱和度
        hsv[2] = Math.min(hsv[2] * valueFactor, 1.0f);      // 亮度
        return Color.HSVToColor(hsv);
    }

    // 返回随机的预设颜色
    private static String getRandomFallbackColor() {
        Random random = new Random();
        return FALLBACK_COLORS[random.nextInt(FALLBACK_COLORS.length)];
    }
}
