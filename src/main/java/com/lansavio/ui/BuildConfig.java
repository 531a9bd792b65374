package com.lansavio.ui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "org.example.arecorder";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "0.3.6-arecorder";
}
