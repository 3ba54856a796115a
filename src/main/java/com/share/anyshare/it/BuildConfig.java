package com.share.anyshare.it;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.anyshare.share.lite";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "gp";
  public static final int VERSION_CODE = 100022;
  public static final String VERSION_NAME = "1.0.22";
  
  /** Adjust app token (environment in {@link #ADJUST_ENVIRONMENT}). */
  public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
  public static final String ADJUST_ENVIRONMENT = "production";
}
