package net.ixsaza.pi3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.ixsaza.informant";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "flavorPlayStore";
    public static final int VERSION_CODE = 42057;
    public static final String VERSION_NAME = "4.20.57";
}
