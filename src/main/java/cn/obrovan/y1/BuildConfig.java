package cn.obrovan.y1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.obrovan.y1";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.6";
  public static final String UPDATE_FEED_URL = "https://updates.example/jianshu-y1-updates/raw/master/update.json";
}
