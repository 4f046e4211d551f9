package com.brirolin.base.toolkit.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.brirolin.base.toolkit.core";
  public static final String BUILD_TYPE = "release";
  public static final String CORE_POM_VERSION_NAME = "2023.0406.1033.8651";
}
