/*
 * Sends the app's log messages to the Android system log under one tag, through one shared
 * instance. Every level formats its message the same way: any arguments are applied with
 * String.format, and a pattern that fails to format falls back to the raw text, so a bad pattern
 * does not throw from the log call.
 */
package com.mb.android.logging;

import android.content.Context;
import android.util.Log;

import com.mb.android.model.logging.ILogger;

/**
 * The app's logger, writing to the system log under the app's tag.
 */
public class AppLogger implements ILogger {

    private static final String TAG = "MediaApp";
    private static ILogger instance;

    /**
     * The instance is created on the first call. The method is synchronized so that concurrent
     * first calls share one object.
     */
    public static synchronized ILogger getLogger(Context context) {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    private static String format(String formatString, Object... paramList) {
        // With no arguments the string is logged as is, so a message holding a literal percent
        // sign is not run through String.format.
        if (paramList == null || paramList.length == 0) {
            return formatString;
        }
        try {
            return String.format(formatString, paramList);
        } catch (RuntimeException ex) {
            return formatString;
        }
    }

    @Override
    public void Info(String formatString, Object... paramList) {
        Log.i(TAG, format(formatString, paramList));
    }

    @Override
    public void Debug(String formatString, Object... paramList) {
        Log.d(TAG, format(formatString, paramList));
    }

    @Override
    public void Warn(String formatString, Object... paramList) {
        Log.w(TAG, format(formatString, paramList));
    }

    @Override
    public void Error(String formatString, Object... paramList) {
        Log.e(TAG, format(formatString, paramList));
    }

    @Override
    public void ErrorException(String formatString, Exception exception, Object... paramList) {
        Log.e(TAG, format(formatString, paramList), exception);
    }
}
