package com.minelix.ams501;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minelix.ams501";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ams_normal";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "1.0.1";
  public static final Date buildTime = new Date(1460085539957L);
}
