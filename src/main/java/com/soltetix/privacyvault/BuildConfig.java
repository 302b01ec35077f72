package com.soltetix.privacyvault;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.soltetix.privacyvault";
  public static final String BUILD_TYPE = "release";
  public static final String APP_WEB_URL = "";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String UPDATE_CHANNEL = "stable";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.0.3";
}
