package com.mirelio.application;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mirelio.application";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 27001;
  public static final String VERSION_NAME = "2.7.0.1";
  // Fields from build type: release
  public static final String VERSION = "Version: 2.7.0.1";
  public static final String MANABOOK_ENDPOINT = System.getProperty("manabook.endpoint", "https://api.books-service.example");
  public static final boolean FLURRY_EVENT = true;
  public static final boolean ENABLED_SPLASH_VIDEO = true;
}
