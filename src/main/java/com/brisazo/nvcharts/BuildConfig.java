package com.brisazo.nvcharts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brisazo.nvcharts";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 709;
  public static final String VERSION_NAME = "2.709.182";
}
