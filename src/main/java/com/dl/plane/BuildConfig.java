package com.dl.plane;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dl.plane";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a8001a8002a8005a8006a8131a8135";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
