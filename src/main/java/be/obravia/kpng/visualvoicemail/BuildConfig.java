package be.obravia.kpng.visualvoicemail;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.basecompany.vvm.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "field";
  public static final int VERSION_CODE = 1507;
  public static final String VERSION_NAME = "1.5.7";
}
