package com.evlavex.deviceagent;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.evlavex.deviceagent";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2205134;

  public static final String VERSION_NAME = "22.5.134";
}
