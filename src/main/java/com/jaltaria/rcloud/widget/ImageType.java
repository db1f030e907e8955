package com.jaltaria.rcloud.widget;

/**
 * 支持 图片显示 的 来源类型
 */
public enum ImageType {
    /**
     * Ordinals follow this order, so reordering changes any stored ordinal value.
     */
    NETWORK,
    LOCAL,
    ASSET,
    RESOURCE
}
