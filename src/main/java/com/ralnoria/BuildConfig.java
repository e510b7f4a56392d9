package com.ralnoria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnoria.onlylads";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "OnlyLads";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.0.24";
}
