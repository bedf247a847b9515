package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.util.Log;

/**
 * The program's one logger (the other packages' Logger and LogUtils imports point here). Messages
 * go to the Android log under the application's package name.
 */
public class Logger {
    /**
     * Used until init sets the package name.
     */
    private static String tag = "Logger";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void log(Object message) {
        // String.valueOf logs a null message as "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String subTag, String message) {
        // The sub tag replaces the package tag.
        Log.d(subTag, String.valueOf(message));
    }

    public static void debug(String subTag, String message) {
        Log.d(subTag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String subTag, String message) {
        Log.i(subTag, String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logException(Throwable e) {
        // A null exception message is logged as "null", along with the stack trace.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void error(Throwable e) {
        logException(e);
    }
}
