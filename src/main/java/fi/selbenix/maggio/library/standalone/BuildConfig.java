package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.newsreader";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "newsreader";

  public static final int VERSION_CODE = 2024120040;

  public static final String VERSION_NAME = "202412.4";

  /**
   * Whether Firebase analytics events are enabled
   */
  public static final boolean IS_FIREBASE_ANALYTICS_ENABLED = false;

  /**
   * Indicating if the app is running tests
   */
  public static final boolean IS_RUNNING_TESTS = false;
}
