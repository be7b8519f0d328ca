package com.cydenia.vehicleconnect.agent;

/**
 * Build constants. The URL fields take a JVM system property each (jconnect.api.base.url,
 * jconnect.update.manifest.url, jconnect.update.fallback.url), the given URL being the default.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cydenia.vehicleconnect.agent";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.17.0";
  public static final String JCONNECT_API_BASE_URL = System.getProperty("jconnect.api.base.url", "https://api.vendor.example");
  public static final boolean JCONNECT_UPDATE_ENABLED = true;
  public static final String JCONNECT_UPDATE_MANIFEST_URL = System.getProperty("jconnect.update.manifest.url", "https://app.vendor.example/releases/agent/latest.json");
  public static final String JCONNECT_UPDATE_FALLBACK_URL = System.getProperty("jconnect.update.fallback.url", "https://app.vendor.example/install/");
}
