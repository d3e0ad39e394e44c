/*
 * Fixed build constants marking a non-debug release build and its package.
 */
package account;

public final class AccountBuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String PACKAGE_NAME = "com.example.account";
}
