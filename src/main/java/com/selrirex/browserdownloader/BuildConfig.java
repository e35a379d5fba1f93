package com.selrirex.browserdownloader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.proxyvpn.downloader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "browserfull";
  public static final int PROJECT_TYPE = 3;
  public static final int VERSION_CODE = 5197;
  public static final String VERSION_NAME = "1.5.5197";
}
