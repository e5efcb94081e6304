package ru.dorvevio.mwcloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.dorvevio.mwcloud";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 3100034;

  public static final String VERSION_NAME = "3.1.13";
}
