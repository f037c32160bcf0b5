package com.melririo.welfare;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melririo.welfare";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.0";
  public static final int VERSION_CODE = 2;
  public static final String ANDROID_MANIFEST = "update-android.json";
  public static final String STORE_BASE = "https://releases.welfare.example";
  public static final String RC_BASE_URL = "https://chat.welfare.example";
}
