package com.melrarex.utils;

/**
 * Static helpers shared by the app's network, cache and text code.
 */
public final class LavaUtils {

    /** Log switches. */
    public static final boolean VERBOSE = false;
    public static final boolean WARN = true;
    public static final boolean ERROR = true;

    private LavaUtils() {
    }
}
