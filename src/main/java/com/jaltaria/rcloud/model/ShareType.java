/*
 * Two kinds of shared item, song and playlist, each carrying the string that getValue returns.
 */
package com.jaltaria.rcloud.model;

/**
 * 分享类型枚举
 */
public enum ShareType {
    /**
     * 单曲分享
     */
    SONG("song"),
    
    /**
     * 歌单分享
     */
    PLAYLIST("playlist");
    
    private final String value;
    
    ShareType(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
