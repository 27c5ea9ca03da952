package kr.co.sysavan.bodlebookiap;

/**
 * Fixed build constants for a release build: debugging off, application id, version code 4700 and
 * version name "47".
 */
public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.sysavan.bodlebookiap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4700;
  public static final String VERSION_NAME = "47";
}
