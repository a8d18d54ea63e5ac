package ai.literal.test.internal;

/**
 * What an Android build generates for this module, written for the debug build type.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
