package com.mirabex.tunekast3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirabex.WKIMFM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WKIMFM";
  public static final int VERSION_CODE = 1002;
  public static final String VERSION_NAME = "8.2.0.52";
}
