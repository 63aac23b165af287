package com.belteto.iptv;

public final class BuildConfig {
  public static final boolean BETA_INVITES = true;
  public static final String BETA_URL = "https://activation.example/api/beta/";
  public static final String APPLICATION_ID = "com.belteto.iptv.beta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.0.22";
  public static final boolean DEBUG = false;
}
