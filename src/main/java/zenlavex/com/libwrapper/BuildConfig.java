package zenlavex.com.libwrapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "zenlavex.com.libwrapper";
  public static final String BUILD_TYPE = "debug";
}
