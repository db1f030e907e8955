/*
 * Two client platforms, each tied to a lowercase string; the Companion's fromValue maps a string
 * back to its platform by a case-sensitive linear scan over values().
 */
package com.jaltaria.rcloud.model;

/**
 * 平台枚举
 */
public enum Platform {
    ANDROID("android"),
    IOS("ios");

    public static final Companion Companion = new Companion();

    private final String value;

    Platform(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static final class Companion {

        private Companion() {}

        /**
         * 根据值获取平台
         */
        public Platform fromValue(String value) {
            for (Platform platform : values()) {
                if (platform.getValue().equals(value)) {
                    return platform;
                }
            }
            // No match, including a null argument or a different letter case, yields null rather
            // than an exception.
            return null;
        }
    }
}
