package com.jaltaria.rcloud.model;

/**
 * 分享数据基类
 */
public abstract class ShareData {
    
    /**
     * 将数据转换为JSON字符串
     * @return JSON格式的字符串
     */
    public abstract String toJson();
}
