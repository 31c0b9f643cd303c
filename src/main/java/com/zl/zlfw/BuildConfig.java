package com.zl.zlfw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zl.zlfw";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 100;
  public static final String RELEASE_CHANNEL = "official";
  public static final String RELEASE_RUNTIME = "5.26";
  public static final int BUILTIN_RESOURCE_CODE = 100;
  public static final int RESOURCE_BRIDGE_VERSION = 1;
}
