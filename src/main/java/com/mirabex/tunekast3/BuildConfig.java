package com.mirabex.tunekast3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirabex.KFNZAM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KFNZAM";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "5.1.30.23";
}
