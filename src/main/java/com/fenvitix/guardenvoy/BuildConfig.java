package com.fenvitix.guardenvoy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jzhk.envoy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.0.5";
  public static final String PHPSERVER = "manage.vendor.example";
  public static final String MALLSERVER = "mall.vendor.example";
  public static final String JAVAFILESERVER = "vendor.example:10490";
  public static final String JAVALOGINSERVER = "vendor.example:10369";
}
