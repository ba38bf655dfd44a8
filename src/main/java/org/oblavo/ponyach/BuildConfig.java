package org.oblavo.ponyach;

/*
 * Field containing simple information about the build.
 */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
