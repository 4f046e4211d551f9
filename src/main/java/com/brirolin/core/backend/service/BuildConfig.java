package com.brirolin.core.backend.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.brirolin.core.backend.service";
  public static final String BUILD_TYPE = "release";
  public static final String CORE_SDK_VERSION = "2023.0406.1033.8651";
}
