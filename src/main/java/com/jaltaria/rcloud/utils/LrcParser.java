package com.jaltaria.rcloud.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC歌词解析工具类
 */
public class LrcParser {

    /** A timestamp such as [01:02.34] at the start of a lyric text. */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+:\\d+(?:\\.\\d+)?)]");
    
    /**
     * 歌词行，包含时间戳和文本
     */
    public static class LrcLine {
        /**
         * This is milliseconds from the start of the track.
         */
        public long time; // 毫秒
        public String text;
        
        public LrcLine(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }
    
    /**
     * 解析LRC文件
     * @param lrcFilePath LRC文件路径
     * @return 解析后的歌词行列表
     */
    public static List<LrcLine> parseLrcFile(String lrcFilePath) {
        List<LrcLine> lrcLines = new ArrayList<>();
        
        File lrcFile = new File(lrcFilePath);
        if (!lrcFile.exists()) {
            System.err.println("LRC file not found: " + lrcFilePath);
            return lrcLines;
        }
        
        // FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(lrcFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || !line.startsWith("[")) {
                    continue;
                }
                
                // 解析时间戳和歌词文本
                String[] parts = line.split("]", 2);
                // The line is split at the first ']'. Further timestamps in front of the text
                // share it: "[00:01.00][00:05.00]hi" gives "hi" at 1000 and at 5000 ms. A bare
                // "[00:10.00]" is kept with empty text.
                if (parts.length < 2) {
                    continue;
                }
                
                // Metadata tags such as "[ar:Name]" also reach parseTime and end up as entries at
                // 0 ms.
                String timeTag = parts[0].replace("[", "").trim();
                String text = parts[1].trim();
                
                // 解析时间戳 [mm:ss.xx]
                addLines(lrcLines, timeTag, text);
            }
        } catch (IOException e) {
            // An I/O error mid-file returns the lines parsed so far.
            e.printStackTrace();
        }
        
        // The sort is stable, so lines sharing a time keep their file order.
        lrcLines.sort(Comparator.comparingLong(lrcLine -> lrcLine.time));
        return lrcLines;
    }
    
    /**
     * 从字符串内容解析歌词
     * @param lrcContent LRC文件内容
     * @return 解析后的歌词行列表
     */
    public static List<LrcLine> parseLrcContent(String lrcContent) {
        List<LrcLine> lrcLines = new ArrayList<>();
        
        if (lrcContent == null || lrcContent.trim().isEmpty()) {
            return lrcLines;
        }
        
        // Each line is trimmed, which also strips the '\r' from CRLF content.
        String[] lines = lrcContent.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || !line.startsWith("[")) {
                continue;
            }
            
            // 解析时间戳和歌词文本
            String[] parts = line.split("]", 2);
            if (parts.length < 2) {
                continue;
            }
            
            String timeTag = parts[0].replace("[", "").trim();
            String text = parts[1].trim();
            
            // 解析时间戳 [mm:ss.xx]
            addLines(lrcLines, timeTag, text);
        }
        
        lrcLines.sort(Comparator.comparingLong(lrcLine -> lrcLine.time));
        return lrcLines;
    }

    /**
     * Adds the text once at timeTag and once at each further timestamp in front of it.
     */
    private static void addLines(List<LrcLine> lrcLines, String timeTag, String text) {
        List<String> timeTags = new ArrayList<>();
        timeTags.add(timeTag);
        Matcher matcher = TIME_TAG.matcher(text);
        while (matcher.lookingAt()) {
            timeTags.add(matcher.group(1));
            text = text.substring(matcher.end()).trim();
            matcher = TIME_TAG.matcher(text);
        }
        for (String tag : timeTags) {
            lrcLines.add(new LrcLine(parseTime(tag), text));
        }
    }
    
    /**
     * 解析时间戳
     * @param timeTag 时间戳字符串，格式为 mm:ss.xx 或 mm:ss
     * @return 毫秒数
     */
    private static long parseTime(String timeTag) {
        try {
            // 支持 mm:ss.xx、mm:ss.xxx 和 mm:ss 格式
            String[] parts = timeTag.split(":");
            // For example, "01:02.34" gives 60000 + 2000 + 34*10 = 62340 ms, and "01:02.340" the
            // same.
            long minutes = Long.parseLong(parts[0]);
            
            long seconds;
            long fractionMs = 0;
            
            if (parts[1].contains(".")) {
                // 有小数点，格式为 ss.xx 或 ss.xxx
                String[] secParts = parts[1].split("\\.");
                seconds = Long.parseLong(secParts[0]);
                fractionMs = Long.parseLong(secParts[1]) * (secParts[1].length() == 3 ? 1 : 10);
            } else {
                // 无小数点，格式为 ss
                seconds = Long.parseLong(parts[1]);
            }
            
            // 转换为毫秒
            return minutes * 60 * 1000 + seconds * 1000 + fractionMs;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.err.println("Invalid time format: " + timeTag);
            // A non-numeric field or a tag without a colon maps the line to 0 ms instead of
            // dropping it.
            return 0;
        }
    }
}
