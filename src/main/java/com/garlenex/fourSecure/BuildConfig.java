package com.garlenex.fourSecure;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.garlenex.homeportal.gx_tw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gx_tw";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "1.8.55.1";
}
