package com.priteno.qingqing;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.priteno.qingqing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android_market";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "";
}
