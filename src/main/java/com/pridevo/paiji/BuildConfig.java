package com.pridevo.paiji;

/**
 * Automatic field values taken from build.gradle.
 * Must be refreshed after build.gradle changes or classes may not compile.
 */
public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "com.pridevo.paiji";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";

  public static final String SERVER_URL = "https://photo-server.example";

  public static final String WEATHER_API_ID = "88888888";

  public static final String WEATHER_API_KEY = "88888888";
}
