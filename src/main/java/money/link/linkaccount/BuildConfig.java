package money.link.linkaccount;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "money.link.linkaccount";
  public static final String BUILD_TYPE = "release";
  public static final String ClientHost = "accounts.example";
  public static final String VERSION_NAME = "1.0.7";
}
