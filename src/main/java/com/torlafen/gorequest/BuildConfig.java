package com.torlafen.gorequest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torlafen.gorequest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gorequest";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "4.8.0";
}
