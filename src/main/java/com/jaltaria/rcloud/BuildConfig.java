package com.jaltaria.rcloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.jaltaria.rcloud";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "26.1.0.6.1";

  public static final int VERSION_CODE = 521;
}
