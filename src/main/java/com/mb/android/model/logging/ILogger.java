package com.mb.android.model.logging;

/**
 * The app's logger: each message is a format string with its arguments.
 */
public interface ILogger {

    void Info(String formatString, Object... paramList);

    void Debug(String formatString, Object... paramList);

    void Warn(String formatString, Object... paramList);

    void Error(String formatString, Object... paramList);

    void ErrorException(String formatString, Exception exception, Object... paramList);
}
