package cn.weltevo.kidlock;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "cn.weltevo.kidlock";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 46;

  public static final String VERSION_NAME = "0.9.8";

  public static final String DEFAULT_SERVER = "https://server.example";
}
