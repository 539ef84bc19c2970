package com.evdaria.chromecastapps;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.acowboys.concerts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "concerts";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4";
  // Fields from build type: release
}
