package com.dalvedor.tester;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalvedor.tester";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.2.1";
  public static final int VERSION_CODE = 5;
  public static final String API_BASE_URL = "https://service.example";
}
