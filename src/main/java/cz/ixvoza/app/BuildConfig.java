package cz.ixvoza.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "cz.ixvoza.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.0";

  public static final String API_URL = "http://gallery.example/api";
  public static final boolean BUYING_ALLOWED = false;
}
