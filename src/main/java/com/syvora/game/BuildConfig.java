package com.syvora.game;

/**
 * BuildConfig gathers build-time parameters for the app
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.talbelia.game.demo";
  public static final String FLAVOR = "mono";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.0";
}
