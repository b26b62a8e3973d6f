package com.evtalio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evtalio.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.2.0";
    public static final int VERSION_CODE = 21;
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/downloads/evtalio-version.json";
}
