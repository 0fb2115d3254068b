/*
 * Static logging entry points with empty bodies, so every call to them, including the playlist
 * server's error reports, has no effect.
 */
package com.beldalor.util;

public abstract class BlankStrings {


    public static void logVerbose(String tag, String message, Object... args) {}

    public static void logException(String tag, Exception e) {}

    public static void logError(String tag, String message) {}

    public static void logErrorWithException(String tag, String message, Exception e) {}

    public static void logInfo(String tag, String message, Object... args) {}

    public static void logDebug(String tag, String message) {}
}
